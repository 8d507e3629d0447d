/*
 * Loads a ".sce" resource into a byte array and parses it into map fields, then drops the bytes so
 * that only the parsed data stays. All multi-byte numbers are little-endian. A flags word in the
 * header decides which tile layers, the attribute grid and the sprite block are present. The
 * sprite block creates MovingSprite objects, builds a MapData from their distinct types, binds
 * each sprite to it, and turns chains of labelled path nodes into (direction, repeat count) pairs
 * for the sprites that follow them. The getters and setAttr index row-major grids until release()
 * clears them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SceneReader {
   private InputStream stream;
   private int dataLength;
   private byte[] data;
   private int pos;
   /**
    * Bits 1, 2, 4 and 16 each add a tile layer; bit 32 adds the attribute grid and bit 64 the
    * sprite block.
    */
   private short flags;
   private short[][] tileData;
   private byte[] attrs;
   private MapData tileMap;
   /**
    * Per-sprite names read from the file; they are stored but never read again here.
    */
   private String[] names;
   public int width;
   public int height;
   public int tileWidth;
   public int tileHeight;
   public int layerCount;
   /**
    * One more than the highest layer value found on a sprite.
    */
   public int spriteLayerCount;
   public int tilesetCount;
   public String[] tilesetNames;
   public int[] layerWidths;
   public int[] layerHeights;
   public int spriteCount;
   public MovingSprite[] sprites;
   /**
    * Index in sprites of the last type 5224 record read.
    */
   public int startIndex;
   public int exitIndex;

   public SceneReader(String name) {
      try {
         this.stream = this.getClass().getResourceAsStream(name + ".sce");
         this.dataLength = 0;

         // The byte count is found by a first full read, so the stream is then opened a second
         // time to fill an array of exactly that size.
         while(this.stream.read() != -1) {
            ++this.dataLength;
         }

         this.stream.close();
         this.stream = this.getClass().getResourceAsStream(name + ".sce");
         this.data = new byte[this.dataLength];
         new DataInputStream(this.stream).readFully(this.data, 0, this.dataLength);
         this.stream.close();
      } catch (IOException e) {
         // An IOException is only printed; parsing still goes ahead with whatever data holds.
         System.out.println("Resource() error:" + e);
      }

      this.pos = 0;
      this.readHeader();
      // Only the parsed fields are kept after the header has been read.
      this.data = null;
   }

   private byte readByte() {
      return this.data[this.pos++];
   }

   private short readShort() {
      // Adding 256 and masking with 255 gives each byte unsigned; bytes 0x34, 0x12 give 0x1234,
      // and values from 0x8000 up turn negative in the cast.
      return (short)((this.data[this.pos++] + 256 & 255) + ((this.data[this.pos++] + 256 & 255) << 8));
   }

   private int readInt() {
      // Four unsigned bytes, lowest first; bytes 1, 0, 0, 0 give 1.
      return (this.data[this.pos++] + 256 & 255) + ((this.data[this.pos++] + 256 & 255) << 8) + ((this.data[this.pos++] + 256 & 255) << 16) + ((this.data[this.pos++] + 256 & 255) << 24);
   }

   // fixed 32-byte zero-terminated field
   private String readString() {
      byte[] bytes = new byte[32];

      int len;
      for(len = 0; len < 32; ++len) {
         bytes[len] = this.readByte();
         if(bytes[len] == 0) {
            // Skips the rest of the field so each string takes 32 bytes: a zero at len 5 reads 6
            // bytes and skips 26.
            this.pos += 31 - len;
            break;
         }
      }

      // Without a zero byte all 32 bytes form the string.
      return new String(bytes, 0, len);
   }

   private void readHeader() {
      this.width = this.readInt();
      this.height = this.readInt();
      this.tileWidth = this.readByte();
      this.tileHeight = this.readByte();
      // Width and height are stored in pixels and converted to tiles: 640 pixels with 16-pixel
      // tiles gives 40 columns.
      this.width /= this.tileWidth;
      this.height /= this.tileHeight;
      this.flags = this.readShort();
      this.layerCount = 0;
      // Bit 8 is not counted, so layerCount ranges from 0 to 4.
      if((this.flags & 1) == 1) {
         ++this.layerCount;
      }

      if((this.flags & 2) == 2) {
         ++this.layerCount;
      }

      if((this.flags & 4) == 4) {
         ++this.layerCount;
      }

      if((this.flags & 16) == 16) {
         ++this.layerCount;
      }

      this.tilesetCount = this.readInt();
      this.tilesetNames = new String[this.tilesetCount];

      for(int i = 0; i < this.tilesetCount; ++i) {
         this.tilesetNames[i] = this.readString();
      }

      this.tileData = new short[this.layerCount][];
      this.layerWidths = new int[this.layerCount];
      this.layerHeights = new int[this.layerCount];

      for(int layer = 0; layer < this.layerCount; ++layer) {
         this.layerWidths[layer] = this.readInt();
         this.layerHeights[layer] = this.readInt();
         // Each layer has its own size and is stored row-major.
         this.tileData[layer] = new short[this.layerWidths[layer] * this.layerHeights[layer]];

         for(int i = 0; i < this.layerWidths[layer] * this.layerHeights[layer]; ++i) {
            this.tileData[layer][i] = this.readShort();
         }
      }

      if((this.flags & 32) == 32) {
         // Eight header bytes are skipped; the grid then has one byte per map tile, sized by the
         // map rather than by a layer.
         this.pos += 8;
         this.attrs = new byte[this.width * this.height];

         for(int i = 0; i < this.width * this.height; ++i) {
            this.attrs[i] = this.readByte();
         }
      }

      if((this.flags & 64) == 64) {
         this.readSprites();
      }

   }

   /**
    * Leaves the sprite list and the counts in place for later use.
    */
   public void release() {
      this.tilesetNames = null;
      this.tileData = null;
      this.layerWidths = null;
      this.layerHeights = null;
      this.attrs = null;
   }

   public short getTileAt(int layer, int x, int y) {
      // Row-major: tile (x, y) is at y times the layer width plus x.
      return this.tileData[layer][y * this.layerWidths[layer] + x];
   }

   public byte getAttr(int x, int y) {
      return this.attrs[y * this.width + x];
   }

   /**
    * Both node and sprite arrays are sized by the total record count, which bounds either kind.
    */
   private void readSprites() {
      int count = this.readInt();
      int pathCount = 0;
      String[] labels = new String[count];
      int[] nodeX = new int[count];
      int[] nodeY = new int[count];
      byte[] nodeDirs = new byte[count];
      byte[] nodeSteps = new byte[count];
      String[] nextLabels = new String[count];
      this.sprites = new MovingSprite[count];
      this.names = new String[count];
      int typeCount = 0;
      short[] types = new short[count];
      this.spriteLayerCount = 0;
      this.spriteCount = 0;

      for(int i = 0; i < count; ++i) {
         short type = this.readShort();
         if(type == 5327) {
            // path node
            nodeX[pathCount] = this.readInt();
            nodeY[pathCount] = this.readInt();
            nodeDirs[pathCount] = this.readByte();
            // Three padding bytes follow the direction byte.
            this.pos += 3;
            labels[pathCount] = this.readString();

            // Each property has two skipped bytes and then a key; key 2128 holds the repeat count
            // and key 5421 holds the label of the next node.
            for(int n = this.readInt(); n > 0; --n) {
               this.pos += 2;
               switch(this.readShort()) {
               case 2128:
                  nodeSteps[pathCount] = this.readByte();
                  break;
               case 5421:
                  nextLabels[pathCount] = this.readString();
               }
            }

            ++pathCount;
         } else {
            // Linear search builds a duplicate-free list of types for MapData, leaving out 3715.
            if(type != 3715) {
               int k = 0;
               if(typeCount == 0) {
                  types[typeCount] = type;
                  ++typeCount;
               } else {
                  while(type != types[k]) {
                     ++k;
                     if(k == typeCount) {
                        break;
                     }
                  }

                  if(k == typeCount) {
                     types[typeCount] = type;
                     ++typeCount;
                  }
               }
            }

            this.sprites[this.spriteCount] = new MovingSprite(type);
            this.sprites[this.spriteCount].posX = this.readInt();
            this.sprites[this.spriteCount].posY = this.readInt();
            this.sprites[this.spriteCount].direction = this.readByte();
            this.pos += 3;
            this.names[this.spriteCount] = this.readString();
            // Type 3715 records hold a list of ints, each preceded by four skipped bytes.
            if(type == 3715) {
               this.sprites[this.spriteCount].pathLength = this.readInt();
               this.sprites[this.spriteCount].path = new int[this.sprites[this.spriteCount].pathLength];

               for(int j = 0; j < this.sprites[this.spriteCount].pathLength; ++j) {
                  this.pos += 4;
                  this.sprites[this.spriteCount].path[j] = this.readInt();
               }
            } else {
               for(int n = this.readInt(); n > 0; --n) {
                  short valueType = this.readShort();
                  // The value type read before the key is used only to skip unknown keys.
                  switch(this.readShort()) {
                  case 961:
                     this.sprites[this.spriteCount].layer = this.readByte();
                     break;
                  case 1027:
                     this.sprites[this.spriteCount].speed = this.readByte();
                     break;
                  case 1077:
                     this.sprites[this.spriteCount].ticks = this.readByte();
                     break;
                  case 4806:
                     this.sprites[this.spriteCount].labelName = this.readString();
                     break;
                  default:
                     // skip an unknown property by its value type
                     switch(valueType) {
                     // Value types 0, 1, 2 and 3 take 1, 2, 4 and 32 bytes.
                     case 0:
                        ++this.pos;
                        break;
                     case 1:
                        this.pos += 2;
                        break;
                     case 2:
                        this.pos += 4;
                        break;
                     case 3:
                        this.pos += 32;
                     }
                  }
               }

               if(this.sprites[this.spriteCount].layer > this.spriteLayerCount) {
                  this.spriteLayerCount = this.sprites[this.spriteCount].layer;
               }

               if(type == 5224) {
                  // If several sprites have this type, the last one read wins. The same holds for
                  // exitIndex.
                  this.startIndex = this.spriteCount;
                  // Uses the action name at eight past the sprite's direction.
                  this.sprites[this.spriteCount].actionName = GameConstants.actionNames[this.sprites[this.spriteCount].direction + 8];
               } else if(type == 3525) {
                  this.exitIndex = this.spriteCount;
                  this.sprites[this.spriteCount].actionName = GameConstants.actionNames[4];
               } else if(type != 9127 && type != 9317 && type != 6852 && (type >= 5621 || type == 5073)) {
                  this.sprites[this.spriteCount].actionName = GameConstants.actionNames[this.sprites[this.spriteCount].direction];
               } else {
                  this.sprites[this.spriteCount].actionName = GameConstants.actionNames[4];
               }
            }

            ++this.spriteCount;
         }
      }

      // Turns the highest layer into a count: layers 0 to 2 give 3.
      ++this.spriteLayerCount;
      this.tileMap = new MapData(typeCount, types);

      for(int i = 0; i < this.spriteCount; ++i) {
         // actionName is set above for every sprite before bind, which reads it.
         this.sprites[i].bind(this.tileMap);
         // These types follow a node chain starting at their own labelName.
         if(this.sprites[i].type >= 5621 || this.sprites[i].type == 5073) {
            this.sprites[i].pathLength = 0;
            // Room for four (direction, repeat count) pairs.
            this.sprites[i].path = new int[8];

            int node = 0;
            while(!this.sprites[i].labelName.equals(labels[node])) {
               ++node;
               if(node == pathCount) {
                  System.out.println("Path Label " + this.sprites[i].labelName + " is not exit");
               }
            }

            // The starting node gives the first pair.
            this.sprites[i].path[this.sprites[i].pathLength++] = nodeDirs[node];
            this.sprites[i].path[this.sprites[i].pathLength++] = nodeSteps[node];

            // follow the chain of nodes until it returns to the starting label
            while(!this.sprites[i].labelName.equals(nextLabels[node])) {
               int next = 0;
               // Chain A to B to A with label A yields [dirA, stepsA, dirB, stepsB] and pathLength
               // 4, and it stops once a next label equals the start label.
               while(!nextLabels[node].equals(labels[next])) {
                  ++next;
                  if(next == pathCount) {
                     System.out.println("Path Label " + nextLabels[node] + " is not exit");
                  }
               }

               node = next;
               this.sprites[i].path[this.sprites[i].pathLength++] = nodeDirs[node];
               this.sprites[i].path[this.sprites[i].pathLength++] = nodeSteps[node];
            }
         }
      }

   }

   public void setAttr(int x, int y, int value) {
      // Only the low eight bits of value are stored.
      this.attrs[y * this.width + x] = (byte)value;
   }
}
