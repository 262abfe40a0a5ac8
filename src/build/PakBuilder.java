import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

// Build-time tool, not part of the MIDlet: turns the readable sources of
// src/main/pak into what the game reads. tiles.txt becomes tiles.prop,
// each N.txt level grid becomes N.map, and they go with the PNGs into
// resource.pak; local.txt (one text a line) becomes local.bin.
// Usage: java PakBuilder.java <source folder> <output folder>
public class PakBuilder
{
   public static void main( String[] args ) throws IOException
   {
      File source = new File(args[0]);
      File output = new File(args[1]);
      TreeMap<String, byte[]> entries = new TreeMap<String, byte[]>();
      String tileChars = "";

      // Tiles: "<char> f0 f1 f2 f3 f4 f5 name", the id being the line's place
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      List<String> tiles = new ArrayList<String>();
      for( String line : read(new File(source, "tiles.txt")) )
         if( line.trim().length() > 0 )
            tiles.add(line);
      out.writeShort(tiles.size());
      out.writeShort(6);
      for( String line : tiles )
      {
         tileChars += line.charAt(0);
         String[] flags = line.substring(1).trim().split("\\s+");
         for( int i=0; i<6; i++ )
            out.writeByte(Integer.parseInt(flags[i]));
      }
      entries.put("tiles.prop", bytes.toByteArray());

      for( File file : source.listFiles() )
      {
         String name = file.getName();
         if( name.endsWith(".png") )
            entries.put(name, Files.readAllBytes(file.toPath()));
         else if( name.matches("\\d+\\.txt") )
            entries.put(name.replace(".txt", ".map"), level(read(file), tileChars, name));
      }

      // The pak: entry count, table size, 32-byte entries, then the files
      bytes = new ByteArrayOutputStream();
      out = new DataOutputStream(bytes);
      out.writeInt(entries.size());
      out.writeInt(entries.size() * 32);
      int offset = 8 + entries.size() * 32;
      for( String name : entries.keySet() )
      {
         byte[] padded = new byte[24];
         byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
         System.arraycopy(ascii, 0, padded, 0, ascii.length);
         out.write(padded);
         out.writeInt(offset);
         out.writeInt(entries.get(name).length);
         offset += entries.get(name).length;
      }
      for( byte[] data : entries.values() )
         out.write(data);
      output.mkdirs();
      Files.write(new File(output, "resource.pak").toPath(), bytes.toByteArray());

      // Texts: count, then each line as UTF with \n turned into line breaks
      List<String> texts = read(new File(source, "local.txt"));
      out = new DataOutputStream(new FileOutputStream(new File(output, "local.bin")));
      out.writeInt(texts.size());
      for( String text : texts )
         out.writeUTF(text.replace("\\n", "\n"));
      out.close();
   }

   // A level grid: tile characters, '.' empty, P player, R ranger,
   // D door (the cell the player enters), X the exit to the bonus level
   static byte[] level( List<String> rows, String tileChars, String name ) throws IOException
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      ByteArrayOutputStream objectBytes = new ByteArrayOutputStream();
      DataOutputStream objects = new DataOutputStream(objectBytes);
      int count = 0;
      out.writeInt(rows.get(0).length());
      out.writeInt(rows.size());
      for( int c=0; c<rows.get(0).length(); c++ )
      {
         for( int r=0; r<rows.size(); r++ )
         {
            char ch = rows.get(r).charAt(c);
            int type = "PRDX".indexOf(ch);
            if( type >= 0 )
            {
               objects.writeByte(type);
               objects.writeUTF("" + (type == 2 ? 16 * c - 4 : 16 * c));
               objects.writeUTF("" + (type == 2 ? 16 * (r - 1) : 16 * r));
               if( type == 1 )
                  objects.writeUTF("4");
               count++;
               ch = '.';
            }
            if( ch != '.' && tileChars.indexOf(ch) < 0 )
               throw new IOException(name + ": unknown tile '" + ch + "'");
            out.writeByte(ch == '.' ? -1 : tileChars.indexOf(ch));
         }
      }
      out.writeInt(0);
      out.writeInt(count);
      out.write(objectBytes.toByteArray());
      return bytes.toByteArray();
   }

   static List<String> read( File file ) throws IOException
   {
      return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
   }
}
