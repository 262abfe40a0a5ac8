import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Class which implements a sprite from one image
public class Sprite
{
   // Flip contants
   public static int flipFlagX = 8 << 10;
   /**
    * flipFlagX is 8192 and this one is 16384.
    */
   public static int flipFlagY = 16 << 10;

   // Member variables
   public Image image;
   public short width, height;

   private short originX;
   private short originY;

   private boolean isRegion;

   // Constructor which makes a region using the current sprite
   public Sprite( Sprite baseSprite, int x, int y, int width, int height )
   {
      this.image = baseSprite.image;
      this.width = (short) width;
      this.height = (short) height;
      // x and y are tile indices, not pixels: the origin is the index times the tile size. For
      // example, x 2 with width 16 starts at pixel 32.
      this.originX = (short) (x * width);
      this.originY = (short) (y * height);
      this.isRegion = true;
   }

   // Default constructor, for normal images
   public Sprite( String filename ) throws IOException
   {
      byte[] b;

      b = ResourcePak.readResource(filename);
      // An unknown name makes readResource return null, and this line then throws.
      image = Image.createImage( b, 0, b.length );
      width = (short) image.getWidth();
      height = (short) image.getHeight();
      isRegion = false;
   }

   // Draw the sprite to the specified position on the screen
   public void draw( Graphics g, int x, int y, int anchor )
   {
      // Regions ignore the anchor and always draw top-left. The clip is narrowed to the tile and
      // then restored, so callers keep their own clip.
      if( isRegion == true )
      {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();

         // Set the clipping area inside the current clipping area
         g.clipRect(x,y,width,height);
         // Draw the image with a corresponding offset so as to only draw the designated region
         g.drawImage(image, x-originX, y-originY, Graphics.TOP|Graphics.LEFT);
         // Set the clipping area back to the original
         g.setClip(clipX,clipY,clipWidth,clipHeight);
      }
      else
         g.drawImage(image,x,y,anchor);
   }

   public void drawTransformed( Graphics g, int x, int y, int anchor, int transform )
   {
      if( isRegion == true )
      {
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();

         // Set the clipping area inside the current clipping area
         g.clipRect(x,y,width,height);
         // Draw the image with a corresponding offset so as to only draw the designated region
         DirectUtils.getDirectGraphics( g ).drawImage(image, x-originX, y-originY, Graphics.TOP|Graphics.LEFT, transform );
         // Set the clipping area back to the original
         g.setClip(clipX,clipY,clipWidth,clipHeight);
      }
      else
         DirectUtils.getDirectGraphics( g ).drawImage(image,x,y,anchor,transform );
   }
}
