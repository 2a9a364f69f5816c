/*
 * Splits a string into lines that fit a pixel width and draws one page of them at a time,
 * scrolling by whole pages. setText resets the scroll position and calls wrapText, which fills
 * lines and lineCount. drawText then paints from scrollTop. While more lines follow it draws a
 * down arrow below the area; otherwise it can show a back label.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps text into lines, 50 or more, and shows linesPerPage lines at a pitch of font height plus 3.
 */
public final class ScrollingText
{
   private int width, height;
  
   private Font font;
   private int lineCount = 0;
   private String[] lines = new String[50]; // grows for longer texts
   
   private int scrollTop = 0;
   private int linesPerPage = 3;
   
   public  boolean showBackLabel = false;
   
   public ScrollingText(Font font, int w, int h){
       this.font = font;
       width = w;
       height = h;
       
       // The line pitch is font height plus 3; for example, h 118 with a font height of 12 gives
       // 118/15 = 7 lines per page.
       linesPerPage = this.height/(this.font.getHeight()+3);
   }
   
    
   public final boolean scrollDown(){
 
       // Advances only while lines remain past the current page: with 10 lines and 4 per page,
       // scrollTop goes 0, 4, 8 and then stops.
       if (scrollTop+linesPerPage < lineCount){
           scrollTop += linesPerPage;
           return true;
       }
       return false;
   }
   
   public final void scrollUp(){
       scrollTop -= linesPerPage;
       if (scrollTop < 0) scrollTop = 0;
   }
   
   public final void setText(String text){
       lineCount = 0;
       scrollTop = 0;
       wrapText(text, font, width);  
       
       // Clears slots left over from a longer earlier text, since the array is reused.
       for (int i=lineCount;i<lines.length;i++){
           lines[i] = null;
       }
   }
   
   public final void drawText(Graphics g, int xbase, int ybase){      
       int y = ybase;       
       g.setFont(font);
       // "More" arrow or "Back" label
       if (scrollTop+linesPerPage < lineCount){
           drawArrow(g, xbase+(width-5)/2, y+ height+1, true);
       }
       else { 
    	   g.setColor(255, 255, 255);
    	   
           //Label
           if (showBackLabel) 
        	   g.drawString("返回", xbase+width -5 -font.stringWidth("返回"), y+height+1-font.getHeight()-3, Graphics.TOP | Graphics.LEFT);
       }
       
       g.setColor(255, 255, 255);
       //print text
       for (int i=scrollTop;i<lineCount && i-scrollTop<linesPerPage;i++){
           g.drawString(lines[i], xbase, y, Graphics.TOP|Graphics.LEFT);
           y +=  font.getHeight()+3; 
       }
   }
   
   public final static void drawArrow(Graphics g, int xoff, int yoff, boolean down){
       if (down) g.setColor(255, 255, 255);
       else g.setColor(64, 64, 64);
               
       g.fillRect(xoff+2, yoff+2, 1,1);
       g.fillRect(xoff+1, yoff+1,3,1);
       g.fillRect(xoff+0, yoff+0, 5,1);
   }
    
   public final void wrapText(String text, Font font, int width)
  {
      
	  Vector wrappedLines = new Vector(10, 5);
	  int start = 0, p = 0, w;
	  StringBuffer sb = new StringBuffer();
	  
	  char ch;
	  
	  int len = text.length();
	  int i;
	  for (i=0;i<len;i++){
		 ch = text.charAt(i);         
		 if (ch == '\n'){
		     wrappedLines.addElement(sb.toString());
		     sb.delete(0, sb.length());
		 }
		 else {
		  	
		     w = font.stringWidth(sb.toString());
		     w += font.charWidth(ch);		  
		     // When the next char would overflow, the buffer becomes a line before the char is
		     // added, so a char wider than width still starts a new line; if the buffer is empty,
		     // this records an empty line.
		     if (w > width){
		         wrappedLines.addElement(sb.toString());
		         sb.delete(0, sb.length());
		     }
		  
		     sb.append(ch);
		  
		 }
	  }
	  	  
	  if (i == len && sb.length() > 0)
	  		wrappedLines.addElement(sb.toString());
	  
	  lineCount = wrappedLines.size();
	  // The array only grows, so it stays at least 50 long.
	  if (lineCount > lines.length) lines = new String[lineCount];
	  for (i=0;i<lineCount;i++){
	      lines[i] = (String)wrappedLines.elementAt(i);
	  }
  }
};
