/*
 * Loads a table of localized strings from a resource stream, an int count followed by that many
 * UTF strings, and looks them up by index, filling %U placeholders in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources
{
   public static TextResources instance = null;
   public static String[] texts;

   public TextResources()
   {
      instance = this;
   }

   public static int loadTexts( String resourcepath ) throws Exception
   {
      int textCounter;
      InputStream is = null;

      TextResources x = new TextResources();
      texts = null;

      is = x.getClass().getResourceAsStream( resourcepath );
      DataInputStream dis;

      dis = new DataInputStream(is);

      // Read actual string data
      texts = new String[dis.readInt()];

      for( textCounter=0; textCounter<texts.length; textCounter++ )
         texts[textCounter] = dis.readUTF();

      dis.close();

      return texts.length;
   }

   public static String getText( int index )
   {
      // An index past the end returns a marker text naming that index rather than throwing.
      if( index < texts.length )
         return texts[index];

      return "No text: " + index;
   }

   public static String formatText( int index, String[] args )
   {
      String str = new String( getText(index) );
      int argcount;

      if( args.length == 1 )
      {
         str = replaceFirst( str, "%U", args[0] );
      }
      else
      {
         // Each argument fills the next remaining %U, so "%U of %U" with {"2","5"} becomes "2 of
         // 5"; extra placeholders stay and extra arguments are dropped.
         for( argcount=0; argcount<args.length; argcount++ )
         {
            str = replaceFirst( str, "%U", args[argcount]);
         }
      }

      return str;
   }

   public static String replaceFirst( String text, String search, String replace )
   {
      int index;
      String result = "";

      index = text.indexOf( search );

      // Only the first occurrence is replaced; text without the search string comes back
      // unchanged.
      if( index >= 0 )
      {
         result = text.substring(0,index) + replace + text.substring(index + search.length()); 
      }
      else
         result = text;

      return result;
   }
}
