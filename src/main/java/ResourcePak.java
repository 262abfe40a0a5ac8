import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Class which takes care of reading
// resources from the resource pak file
public class ResourcePak
{
   private static String[] names;
   private static int[] offsets;
   private static int[] sizes;

   // Optimized resource loading
   private static DataInputStream stream = null;
   private static int position = 0;

   // Function which loads the resource pak
   // and the table within it
   public static void load() throws Exception
   {
      InputStream is = null;
      try
      {
         is = GameMidlet.instance.getClass().getResourceAsStream("/resource.pak");
         DataInputStream dis = new DataInputStream(is);
         int count = 0;
         // The first int is skipped. The second is the table size in bytes, 32 per entry: a
         // 24-byte name that is trimmed, then an int offset and an int size. For example, 96 gives
         // 3 entries.
         int total = dis.readInt();

         total = dis.readInt();

         // Create the arrays for the resource files
         names = new String[total/32];
         offsets = new int[total/32];
         sizes = new int[total/32];

         // Read in the file table entries
         byte[] data = new byte[24];
         int pos = 0;
         while(pos < total )
         {
            pos += 32;
            dis.readFully(data);
            names[count] = new String(data).trim();
            offsets[count] = dis.readInt();
            sizes[count] = dis.readInt();
            ++count;
         }
      }
      catch( Exception e )
      {
         throw new Exception("failed to initialise resource handler");
      }
      finally
      {
         if( is != null )
            is.close();
      }
   }

   // Function which reads a resource from the resource pak file
   public static byte[] readResource( String name ) throws IOException
   {
      int i;
      byte[] result = null;

      for( i=0; i<names.length; i++ )
      {
         if( name.equals( names[i] ) )
         {
            // Optimized access to next file (if the
            // next file always follows the previous)
            if( stream == null ||
               position > offsets[i] )
            {
               if( stream != null )
               {
                  stream.close();
                  stream = null;
               }

               stream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/resource.pak"));
               stream.skipBytes( offsets[i] );
            }
            else
            {
               if( position <= offsets[i] )
                  stream.skipBytes( offsets[i] - position );
            }

            // Read the actual file data
            result = new byte[sizes[i]];
            stream.readFully(result);

            position = offsets[i] + sizes[i];

            break;
         }
      }

      // Null when no entry has that name.
      return result;
   }
}
