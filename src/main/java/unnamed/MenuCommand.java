package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCommand extends Command {
   private boolean checked;
   public boolean dimmed;
   public CommandMenu subMenu;
   public char shortcutKey;
   public Font font;

   public MenuCommand(String label, int commandType, int priority) {
      super(label, commandType, priority);
      this.checked = false;
      this.dimmed = false;
      this.subMenu = null;
      this.shortcutKey = 0;
      this.font = null;
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   public void setSubMenu(CommandMenu menu) {
      this.subMenu = menu;
      this.subMenu.rootMenu = false;
   }

   public void setChecked(boolean value) {
      this.checked = value;
   }

   public void paint(Graphics g, boolean selected, int x, int y, int width) {
      g.setFont(this.font);
      int rowHeight = this.font.getHeight() + 2;
      if(selected) {
         g.setColor(10526880);
         g.fillRect(x + 3, y, width - 5, rowHeight);
      }

      g.setColor(0);
      int textOffset = 0;
      if(this.checked) {
         // Check mark
         textOffset += 7;
         g.drawLine(x + 4, y + 5, x + 6, y + 9);
         g.drawLine(x + 6, y + 9, x + 9, y + 1);
      }

      if(this.dimmed) {
         g.setColor(8421504);
      }

      g.drawString(this.getLabel(), textOffset + x + 4, y + 1, Graphics.TOP | Graphics.LEFT);
      if(this.shortcutKey != '\u0000') {
         int keyWidth = this.font.stringWidth("#") + 4;
         g.setColor(16777215);
         g.fillRoundRect(x + width - keyWidth - 4, y + 1, keyWidth, this.font.getHeight(), 4, 4);
         if(selected) {
            g.setColor(0);
         } else {
            g.setColor(9934743);
         }

         g.drawRoundRect(x + width - keyWidth - 4, y + 1, keyWidth, this.font.getHeight() - 1, 4, 4);
         g.setColor(11908533);
         g.drawLine(x + width - keyWidth - 3, y + this.font.getHeight() - 1, x + width - 5, y + this.font.getHeight() - 1);
         g.setColor(14145495);
         g.drawLine(x + width - keyWidth - 3, y + this.font.getHeight() - 1 - 1, x + width - 5, y + this.font.getHeight() - 1 - 1);
         g.setColor(0);
         g.drawChar(this.shortcutKey, x + width - keyWidth - 1, y + 2, Graphics.TOP | Graphics.LEFT);
      }

      if(this.subMenu != null) {
         // Submenu arrow
         if(selected) {
            g.setColor(0);
         } else {
            g.setColor(9934743);
         }

         g.fillTriangle(x + width - 8, y + 2, x + width - 2, y + 6, x + width - 8, y + 10);
      }

   }

   public int measureWidth() {
      int width = this.font.stringWidth(this.getLabel());
      if(this.shortcutKey != '\u0000') {
         width += 6 + this.font.charWidth(this.shortcutKey);
      }

      return width;
   }
}
