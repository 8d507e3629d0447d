/*
 * Builds animation data for each type key given to the constructor by loading an .anj resource
 * named after the matching GameConstants.typeNames entry. Each resource is parsed with
 * little-endian readers into per-type tables of image rectangles, sprites built from parts, and
 * named actions that list sprite indices per frame. After all types are parsed, one Image is
 * loaded per distinct image name. Callers map a type key through typeIndex and an action name
 * through actionIndex, then pass a frame index that actionSprites turns into a sprite index for
 * the getters and for draw. Everything is built in the constructor, and release drops the tables,
 * so no getter or draw call may follow it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class holds animation data for every type in typeKeys, indexed by type index. It also holds
 * one image per distinct image name, shared by all types that name the same image.
 */
public final class MapData {
    
    /**
     * Holds one Image per distinct image name, indexed by imageIndex values, not by type index.
     */
    private Image [] images;           
    ImageLoader imageLoader;           
    private InputStream stream;        
    private int dataLength;             
    /**
     * Parsing state shared by the read helpers: data holds the current resource's bytes,
     * dataLength its size, and readPos the next byte to read, advanced by every read and skip.
     */
    private byte [] data;              
    private int readPos;                
    private String fileName;           
    private int typeCount;               
    /**
     * Keys passed to the constructor; typeIndex searches only the first typeCount of them.
     */
    private short [] typeKeys;         
    private int imageCount;              
    private String imageName;            
    private String [] imageNames;        
    /**
     * Per type, the slot in imageNames, and later in images, that holds that type's image.
     */
    private int [] imageIndex;        
    private int [] rectCount;          
    /**
     * Per type and rectangle index, a source area in the image. The W and H arrays store width and
     * height, derived from the right and bottom edges read from the file.
     */
    private int [][] rectX;            
    private int [][] rectY;           
    private int [][] rectW;             
    private int [][] rectH;            
    private int [] spriteCount;        
    private int [][] spriteX;          
    private int [][] spriteY;          
    private int [][] spriteW;          
    private int [][] spriteH;          
    /**
     * Per type and sprite, the offset added to the draw position before each part's own offset.
     */
    private short [][] drawX;          
    private short [][] drawY;          
    private int [][] partCount;       
    /**
     * Per type, sprite and part: partRect indexes that type's rectangle arrays, and partOffsetX
     * and partOffsetY place the part relative to the sprite offset.
     */
    private short [][][] partRect;        
    private short [][][] partOffsetX;        
    private short [][][] partOffsetY;    
    private int [] actionCount;        
    private String [][] actionNames;   
    private int [][] actionFrameCount; 
    /**
     * Per type and action, the sprite index shown in each frame. The getters and draw resolve
     * frame indices through this array.
     */
    private short [][][] actionSprites;  
    private byte [][] actionSpeed;     
    private int [][] frameX;           
    private int [][] frameY;           
    private int [][] frameW;           
    private int [][] frameH;          
    private int currentSprite;         
    private int currentRect;            

    /**
     * Each type runs the same sequence: resolve its file name, read the resource into data, parse
     * it from position 0, then drop the buffer. Images are loaded only after every type, because
     * imageCount is final only then.
     */
    public MapData(int typeCount, short[] typeKeys) {
        this.typeCount = typeCount;
        this.typeKeys = typeKeys;
        this.imageCount = 0;
        

        // Only the outer per-type arrays exist before parsing, since loadAnimation fills them by
        // type index.
        this.allocate(typeCount);
        

        for(int typeIndex = 0; typeIndex < typeCount; ++typeIndex) {
            this.fileName = this.typeName(typeKeys[typeIndex]);
            

            try {
                // 先逐字节读取一遍以获得文件长度，再重新打开读入全部数据
                this.stream = this.getClass().getResourceAsStream(this.fileName + ".anj");
                
              
                this.dataLength = 0;
                while(this.stream.read() != -1) {
                    ++this.dataLength;
                }
                this.stream.close();
                

                this.stream = this.getClass().getResourceAsStream(this.fileName + ".anj");
                this.data = new byte[this.dataLength];
                // readFully either fills exactly dataLength bytes or throws EOFException, an
                // IOException, if the stream ends first.
                new DataInputStream(this.stream).readFully(this.data, 0, this.dataLength);
                this.stream.close();
            } catch (IOException e) {
                System.out.println("Resource() error:" + e);
            }
            

            // readPos must be reset because it still points past the end of the previous type's
            // buffer.
            this.readPos = 0;
            this.loadAnimation(typeIndex);
            

            // Dropping the buffer before the next type means only one resource's bytes are
            // referenced at a time.
            this.data = null;
        }
        
     
        this.imageLoader = new ImageLoader();
        // There are imageCount images, not typeCount. imageIndex maps each type to its shared
        // image.
        this.images = new Image[this.imageCount];
        
        // Each distinct name is loaded once, so all types naming the same image share one Image
        // object.
        for(int nameIndex = 0; nameIndex < this.imageCount; ++nameIndex) {
            this.images[nameIndex] = this.imageLoader.loadImage(this.imageNames[nameIndex]);
        }
        

        // Names are needed only for loading. Drawing uses only images and imageIndex.
        this.imageNames = null;
        this.imageLoader = null;
    }


    public void release() {
        this.images = null;
        this.rectX = null;
        this.rectY = null;
        this.rectW = null;
        this.rectH = null;
        this.spriteX = null;
        this.spriteY = null;
        this.spriteW = null;
        this.spriteH = null;
        this.frameX = null;
        this.frameY = null;
        this.frameW = null;
        this.frameH = null;
        this.drawX = null;
        this.drawY = null;
        this.partCount = null;
        this.partRect = null;
        this.partOffsetX = null;
        this.partOffsetY = null;
        this.actionNames = null;
        this.actionFrameCount = null;
        this.actionSprites = null;
        this.actionSpeed = null;
    }


    private byte readByte() {
        return this.data[this.readPos++];
    }


    // 小端序读取16位整数
    private short readShort() {
        // Adding 256 and then masking with 255 maps each signed byte to 0..255 (-1 becomes 255),
        // and the first byte is the low one. Bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF
        // give -1 after the cast to short.
        return (short) ((this.data[this.readPos++] + 256 & 255) + ((this.data[this.readPos++] + 256 & 255) << 8));
    }


    // 小端序读取32位整数
    private int readInt() {
        // Same unsigned conversion over four bytes, lowest first. The top byte shifted by 24
        // carries the sign, so four 0xFF bytes give -1.
        return (this.data[this.readPos++] + 256 & 255) + ((this.data[this.readPos++] + 256 & 255) << 8) + 
                   ((this.data[this.readPos++] + 256 & 255) << 16) + ((this.data[this.readPos++] + 256 & 255) << 24);
    }


    // 读取定长32字节、以0结尾的字符串
    private String readString() {
        // Consumes exactly 32 bytes when a zero is found: a zero at position i skips the remaining
        // 31 - i bytes. For "abc" the zero is at i = 3, so 4 bytes are read and 28 skipped.
        // Without a zero, all 32 bytes form the string.
        byte[] stringBytes = new byte[32];
        

        int i;
        for (i = 0; i < 32; ++i) {
            stringBytes[i] = this.readByte();
            if (stringBytes[i] == 0) {
                this.readPos += 31 - i;
                break;
            }
        }
    
        // The terminator is excluded because i stops at it, and the bytes are decoded with the
        // platform default charset.
        return new String(stringBytes, 0, i);
    }


    /**
     * Searches GameConstants.typeKeys, not the constructor's keys, and returns the typeNames entry
     * at the same position, which serves as the resource base name.
     */
    private String typeName(short typeKey) {
        int index = 0;
        
        while(typeKey != GameConstants.typeKeys[index]) {
            ++index;
            // A key that is not found logs a message and returns null.
            if (index == GameConstants.typeKeys.length) {
                System.out.println("Type Key Error:" + typeKey + " doesn't exit!");
                return null;
            }
        }
        
        return GameConstants.typeNames[index];
    }

   
    /**
     * Only outer arrays sized by the type count are made here. Inner arrays depend on counts read
     * from each file and are created in loadAnimation.
     */
    private void allocate(int count) {

        this.imageIndex = new int[count];
        this.imageNames = new String[count];
        

        this.rectCount = new int[count];
        this.rectX = new int[count][];
        this.rectY = new int[count][];
        this.rectW = new int[count][];
        this.rectH = new int[count][];
        

        this.spriteCount = new int[count];
        this.spriteX = new int[count][];
        this.spriteY = new int[count][];
        this.spriteW = new int[count][];
        this.spriteH = new int[count][];
        
        this.frameX = new int[count][];
        this.frameY = new int[count][];
        this.frameW = new int[count][];
        this.frameH = new int[count][];
        this.drawX = new short[count][];
        this.drawY = new short[count][];
        this.partCount = new int[count][];
        this.partRect = new short[count][][];
        this.partOffsetX = new short[count][][];
        this.partOffsetY = new short[count][][];
        

        this.actionCount = new int[count];
        this.actionNames = new String[count][];
        this.actionFrameCount = new int[count][];
        this.actionSprites = new short[count][][];
        this.actionSpeed = new byte[count][];
    }


    /**
     * Parses one resource in a fixed order: 32 skipped bytes, a 32-byte image name, 4 skipped
     * bytes, then the rectangle, sprite and action tables, each starting with a 4-byte count.
     * readPos only moves forward, so the reads must follow the file layout exactly.
     */
    private void loadAnimation(int typeIndex) {
      
        this.readPos += 32;
  
       
        this.imageName = this.readString();
        

        // 相同的图片名只登记一次
        this.imageIndex[typeIndex] = 0;
        // If the names so far are A and B and this type names B, the search stops at 1 and nothing
        // is added. A new name C stops it at 2, where C is stored.
        if (this.imageCount != 0) {
            // This is a linear search among the names registered so far. Stopping at imageCount
            // means the name is new.
            while(!this.imageName.equals(this.imageNames[this.imageIndex[typeIndex]])) {
                ++this.imageIndex[typeIndex];
                if (this.imageIndex[typeIndex] == this.imageCount) {
                    break;
                }
            }
            
            if (this.imageIndex[typeIndex] == this.imageCount) {
                // At most one name is added per type, so imageNames (sized typeCount) cannot overflow.
                this.imageNames[this.imageIndex[typeIndex]] = this.imageName;
                ++this.imageCount;
            }
        } else {

            // The empty case is handled separately because the search loop tests its stop
            // condition only after incrementing, which would never match an imageCount of 0.
            this.imageNames[0] = this.imageName;
            ++this.imageCount;
        }
        

        this.readPos += 4;
        
        // Each rectangle is stored as left, top, right and bottom. For example, left 10 and right
        // 26 give a width of 16.
        this.rectCount[typeIndex] = this.readInt();
        this.rectX[typeIndex] = new int[this.rectCount[typeIndex]];
        this.rectY[typeIndex] = new int[this.rectCount[typeIndex]];
        this.rectW[typeIndex] = new int[this.rectCount[typeIndex]];
        this.rectH[typeIndex] = new int[this.rectCount[typeIndex]];
        
        for(int rectIndex = 0; rectIndex < this.rectCount[typeIndex]; ++rectIndex) {
            this.rectX[typeIndex][rectIndex] = this.readInt();
            this.rectY[typeIndex][rectIndex] = this.readInt();
            this.rectW[typeIndex][rectIndex] = this.readInt() - this.rectX[typeIndex][rectIndex];
            this.rectH[typeIndex][rectIndex] = this.readInt() - this.rectY[typeIndex][rectIndex];
        }
        
 
        // Each sprite record holds 32 skipped bytes, two shorts for the draw offset, four ints for
        // the sprite box, four ints for the frame box, then a part count and its parts.
        this.spriteCount[typeIndex] = this.readInt();
        this.drawX[typeIndex] = new short[this.spriteCount[typeIndex]];
        this.drawY[typeIndex] = new short[this.spriteCount[typeIndex]];
        this.spriteX[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.spriteY[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.spriteW[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.spriteH[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.frameX[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.frameY[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.frameW[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.frameH[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.partCount[typeIndex] = new int[this.spriteCount[typeIndex]];
        this.partRect[typeIndex] = new short[this.spriteCount[typeIndex]][];
        this.partOffsetX[typeIndex] = new short[this.spriteCount[typeIndex]][];
        this.partOffsetY[typeIndex] = new short[this.spriteCount[typeIndex]][];
        
        for(int spriteIndex = 0; spriteIndex < this.spriteCount[typeIndex]; ++spriteIndex) {
            this.readPos += 32;
            
           
            this.drawX[typeIndex][spriteIndex] = this.readShort();
            this.drawY[typeIndex][spriteIndex] = this.readShort();
            
            this.spriteX[typeIndex][spriteIndex] = this.readInt();
            this.spriteY[typeIndex][spriteIndex] = this.readInt();
            this.spriteW[typeIndex][spriteIndex] = this.readInt() - this.spriteX[typeIndex][spriteIndex];
            this.spriteH[typeIndex][spriteIndex] = this.readInt() - this.spriteY[typeIndex][spriteIndex];
            
            this.frameX[typeIndex][spriteIndex] = this.readInt();
            this.frameY[typeIndex][spriteIndex] = this.readInt();
            this.frameW[typeIndex][spriteIndex] = this.readInt() - this.frameX[typeIndex][spriteIndex];
            this.frameH[typeIndex][spriteIndex] = this.readInt() - this.frameY[typeIndex][spriteIndex];
            
            this.partCount[typeIndex][spriteIndex] = this.readInt();
            this.partRect[typeIndex][spriteIndex] = new short[this.partCount[typeIndex][spriteIndex]];
            this.partOffsetX[typeIndex][spriteIndex] = new short[this.partCount[typeIndex][spriteIndex]];
            this.partOffsetY[typeIndex][spriteIndex] = new short[this.partCount[typeIndex][spriteIndex]];
            
            for(int partIndex = 0; partIndex < this.partCount[typeIndex][spriteIndex]; ++partIndex) {
                // Each part takes 4 shorts: a rectangle index, an x offset, a y offset, and 2
                // skipped bytes.
                this.partRect[typeIndex][spriteIndex][partIndex] = this.readShort();
                this.partOffsetX[typeIndex][spriteIndex][partIndex] = this.readShort();
                this.partOffsetY[typeIndex][spriteIndex][partIndex] = this.readShort();
                this.readPos += 2;
            }
        }
        
// 读取动作数量
        this.actionCount[typeIndex] = this.readInt();
        this.actionNames[typeIndex] = new String[this.actionCount[typeIndex]];
        this.actionFrameCount[typeIndex] = new int[this.actionCount[typeIndex]];
        this.actionSprites[typeIndex] = new short[this.actionCount[typeIndex]][];
        this.actionSpeed[typeIndex] = new byte[this.actionCount[typeIndex]];
        
     
        for(int actionIndex = 0; actionIndex < this.actionCount[typeIndex]; ++actionIndex) {
            this.actionNames[typeIndex][actionIndex] = this.readString();

            // The stored speed is halved by integer division and floored at 1. A stored 7 gives 3,
            // and a stored 1 gives 0, which is raised to 1, so no speed is 0.
            this.actionSpeed[typeIndex][actionIndex] = (byte) Math.max(1, this.readShort() * 50 / 100);
            this.actionFrameCount[typeIndex][actionIndex] = this.readInt();
            this.actionSprites[typeIndex][actionIndex] = new short[this.actionFrameCount[typeIndex][actionIndex]];
            
            for(int frameIndex = 0; frameIndex < this.actionFrameCount[typeIndex][actionIndex]; ++frameIndex) {
                // Each action frame holds a sprite index for this type.
                this.actionSprites[typeIndex][actionIndex][frameIndex] = this.readShort();
            }
        }
    }


    /**
     * Only the first typeCount keys are searched. A miss logs a message and returns -1.
     */
    public int typeIndex(short typeKey) {
        // The result is the type index every getter and draw expects. With keys {5327, 375, ...},
        // key 375 gives 1.
        int index = 0;
        
     
        while(typeKey != this.typeKeys[index]) {
            ++index;
            if (index == this.typeCount) {
                System.out.println("Type Error:" + typeKey + " doesn't exit!");
                return -1;
            }
        }
        
        return index;
    }


    /**
     * Compares against the action names read from that type's file. Callers must check for the -1
     * returned on a miss before using the result as an index.
     */
    public int actionIndex(int typeIndex, String actionName) {
        int index = 0;
      
        while(!actionName.equals(this.actionNames[typeIndex][index])) {
            ++index;
            if (index == this.actionCount[typeIndex]) {
                System.out.println("Action Error:" + actionName + " doesn't exit!");
                return -1;
            }
        }
        
        return index;
    }


    /**
     * Returns the halved speed computed at load time, always at least 1.
     */
    public short getActionSpeed(int typeIndex, int actionIndex) {
        return this.actionSpeed[typeIndex][actionIndex];
    }

  
    public int getActionFrameCount(int typeIndex, int actionIndex) {
        return this.actionFrameCount[typeIndex][actionIndex];
    }


    /**
     * Each frame and sprite getter turns the frame index into a sprite index through
     * actionSprites. If actionSprites for the action is {4, 4, 5}, frames 0 and 1 both read sprite
     * 4's value and frame 2 reads sprite 5's.
     */
    public int getFrameX(int typeIndex, int actionIndex, int frameIndex) {
        return this.frameX[typeIndex][this.actionSprites[typeIndex][actionIndex][frameIndex]];
    }


    public int getFrameY(int typeIndex, int actionIndex, int frameIndex) {
        return this.frameY[typeIndex][this.actionSprites[typeIndex][actionIndex][frameIndex]];
    }


    public int getFrameW(int typeIndex, int actionIndex, int frameIndex) {
        return this.frameW[typeIndex][this.actionSprites[typeIndex][actionIndex][frameIndex]];
    }


    public int getFrameH(int typeIndex, int actionIndex, int frameIndex) {
        return this.frameH[typeIndex][this.actionSprites[typeIndex][actionIndex][frameIndex]];
    }


    /**
     * Sprite getters resolve frames the same way but read the sprite box, which is stored per
     * sprite next to the frame box.
     */
    public int getSpriteX(int typeIndex, int actionIndex, int frameIndex) {
        return this.spriteX[typeIndex][this.actionSprites[typeIndex][actionIndex][frameIndex]];
    }


    public int getSpriteY(int typeIndex, int actionIndex, int frameIndex) {
        return this.spriteY[typeIndex][this.actionSprites[typeIndex][actionIndex][frameIndex]];
    }


    public int getSpriteW(int typeIndex, int actionIndex, int frameIndex) {
        return this.spriteW[typeIndex][this.actionSprites[typeIndex][actionIndex][frameIndex]];
    }


    public int getSpriteH(int typeIndex, int actionIndex, int frameIndex) {
        return this.spriteH[typeIndex][this.actionSprites[typeIndex][actionIndex][frameIndex]];
    }


    // 逐块裁剪并绘制当前动作帧的各个图块
    public void draw(Graphics graphics, int x, int y, int typeIndex, int actionIndex, int frameIndex) {

        // currentSprite and currentRect are scratch fields reused on every call, so draw is not
        // reentrant.
        this.currentSprite = this.actionSprites[typeIndex][actionIndex][frameIndex];
        
 
        // Parts are drawn in file order, so a later part paints over an earlier one where they
        // overlap.
        for(int partIndex = 0; partIndex < this.partCount[typeIndex][this.currentSprite]; ++partIndex) {
            // The part's rectangle index refers to this type's rectangle arrays, not a shared
            // table.
            this.currentRect = this.partRect[typeIndex][this.currentSprite][partIndex];
            
            // Each part is clipped to its rectangle's size at the sprite offset plus the part
            // offset. The whole image is then shifted left and up by the rectangle origin so that
            // only that rectangle shows. The clip is left set to the last
            // part when the method returns.
            graphics.setClip(x + this.drawX[typeIndex][this.currentSprite] + this.partOffsetX[typeIndex][this.currentSprite][partIndex], y + this.drawY[typeIndex][this.currentSprite] + this.partOffsetY[typeIndex][this.currentSprite][partIndex], this.rectW[typeIndex][this.currentRect], this.rectH[typeIndex][this.currentRect]);
            // With x = 100, drawX = -8 and partOffsetX = 3, the clip starts at 95. A rectangle at
            // rectX 40 puts the image's left edge at 95 - 40 = 55, so image column 40 lands on the
            // clip's left edge.
            graphics.drawImage(this.images[this.imageIndex[typeIndex]], x + this.drawX[typeIndex][this.currentSprite] + this.partOffsetX[typeIndex][this.currentSprite][partIndex] - this.rectX[typeIndex][this.currentRect], y + this.drawY[typeIndex][this.currentSprite] + this.partOffsetY[typeIndex][this.currentSprite][partIndex] - this.rectY[typeIndex][this.currentRect], Graphics.TOP | Graphics.LEFT);
        }
    }

}
