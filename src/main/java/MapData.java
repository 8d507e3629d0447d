import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class holds animation data for every type in typeKeys, indexed by map index. It also holds
 * one image per distinct image name, shared by all maps that name the same image.
 */
public final class MapData {
    
    private Image [] images;           
    ImageLoader imageLoader;           
    private InputStream stream;        
    private int dataLength;             
    private byte [] data;              
    private int readPos;                
    private String fileName;           
    private int mapCount;               
    private short [] typeKeys;         
    private int nameCount;              
    private String mapName;            
    private String [] mapNames;        
    private int [] mapNameIndex;        
    private int [] rectCount;          
    private int [][] rectX;            
    private int [][] rectY;           
    private int [][] rectW;             
    private int [][] rectH;            
    private int [] spriteCount;        
    private int [][] spriteX;          
    private int [][] spriteY;          
    private int [][] spriteW;          
    private int [][] spriteH;          
    private short [][] drawX;          
    private short [][] drawY;          
    private int [][] frameCount;       
    private short [][][] partX;        
    private short [][][] partY;        
    private short [][][] partIndex;    
    private int [] actionCount;        
    private String [][] actionNames;   
    private int [][] actionFrameCount; 
    private short [][][] actionParts;  
    private byte [][] actionSpeed;     
    private int [][] frameX;           
    private int [][] frameY;           
    private int [][] frameW;           
    private int [][] frameH;          
    private int currentAction;         
    private int currentPart;            

    public MapData(int mapCount, short[] typeKeys) {
        this.mapCount = mapCount;
        this.typeKeys = typeKeys;
        this.nameCount = 0;
        

        this.allocate(mapCount);
        

        for(int mapIndex = 0; mapIndex < mapCount; ++mapIndex) {
            this.fileName = this.typeName(typeKeys[mapIndex]);
            

            try {
                // 先逐字节读取一遍以获得文件长度，再重新打开读入全部数据
                this.stream = this.getClass().getResourceAsStream(new StringBuffer().append(this.fileName).append(".anj").toString());
                
              
                this.dataLength = 0;
                // This first pass only counts bytes, so the exact array size is known before the
                // file is read a second time.
                while(this.stream.read() != -1) {
                    ++this.dataLength;
                }
                this.stream.close();
                

                this.stream = this.getClass().getResourceAsStream(new StringBuffer().append(this.fileName).append(".anj").toString());
                this.data = new byte[this.dataLength];
                new DataInputStream(this.stream).readFully(this.data, 0, this.dataLength);
                this.stream.close();
            } catch (IOException e) {
                System.out.println(new StringBuffer().append("Resource() error:").append(e).toString());
            }
            

            this.readPos = 0;
            this.loadMapData(mapIndex);
            

            // The raw bytes are dropped after parsing. Only the decoded arrays are kept.
            this.data = null;
        }
        
     
        this.imageLoader = new ImageLoader();
        // There are nameCount images, not mapCount. mapNameIndex maps each map to its shared
        // image.
        this.images = new Image[this.nameCount];
        
        for(int nameIndex = 0; nameIndex < this.nameCount; ++nameIndex) {
            this.images[nameIndex] = this.imageLoader.loadImage(this.mapNames[nameIndex]);
        }
        

        // The names and the loader are only needed while loading and are released here.
        this.mapNames = null;
        this.imageLoader = null;
    }


    /**
     * After this call, draw and the frame and sprite getters throw on the nulled arrays. The count
     * arrays are kept.
     */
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
        this.frameCount = null;
        this.partX = null;
        this.partY = null;
        this.partIndex = null;
        this.actionNames = null;
        this.actionFrameCount = null;
        this.actionParts = null;
        this.actionSpeed = null;
    }


    private byte readByte() {
        return this.data[this.readPos++];
    }


    // 小端序读取16位整数
    private short readShort() {
        // Adding 256 and then masking with 255 gives each byte as an unsigned value. For example,
        // the bytes 0x34 then 0x12 give 0x1234. Results of 32768 or more become negative after the
        // cast.
        short result = (short) ((this.data[this.readPos++] + 256 & 255) + ((this.data[this.readPos++] + 256 & 255) << 8));
        return result;
    }


    // 小端序读取32位整数
    private int readInt() {
        // The lowest byte comes first. The top byte shifted by 24 sets the sign of the result.
        int result = (this.data[this.readPos++] + 256 & 255) + ((this.data[this.readPos++] + 256 & 255) << 8) + 
                   ((this.data[this.readPos++] + 256 & 255) << 16) + ((this.data[this.readPos++] + 256 & 255) << 24);
        return result;
    }


    // 读取定长32字节、以0结尾的字符串
    private String readString() {
        byte[] stringBytes = new byte[32];
        

        int i;
        // The field always uses 32 bytes. On a 0 at position i, the other 31-i bytes are skipped.
        // With no 0, the string keeps all 32 bytes.
        for (i = 0; i < 32; ++i) {
            stringBytes[i] = this.readByte();
            if (stringBytes[i] == 0) {
                this.readPos += 31 - i;
                break;
            }
        }
    
        // The bytes are decoded with the platform default charset.
        return new String(stringBytes, 0, i);
    }


    private String typeName(short typeKey) {
        int index = 0;
        
        while(typeKey != GameConstants.typeKeys[index]) {
            ++index;
            // 19 is the length of GameConstants.typeKeys. A key that is not found logs a message
            // and returns null.
            if (index == 19) {
                System.out.println(new StringBuffer().append("Type Key Error:").append(typeKey).append(" doesn't exit!").toString());
                return null;
            }
        }
        
        return GameConstants.typeNames[index];
    }

   
    private void allocate(int count) {

        this.mapNameIndex = new int[count];
        this.mapNames = new String[count];
        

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
        this.frameCount = new int[count][];
        this.partX = new short[count][][];
        this.partY = new short[count][][];
        this.partIndex = new short[count][][];
        

        this.actionCount = new int[count];
        this.actionNames = new String[count][];
        this.actionFrameCount = new int[count][];
        this.actionParts = new short[count][][];
        this.actionSpeed = new byte[count][];
    }


    private void loadMapData(int mapIndex) {
      
        // 32 leading bytes are skipped and not used.
        this.readPos += 32;
  
       
        this.mapName = this.readString();
        

        // 相同的图片名只登记一次
        this.mapNameIndex[mapIndex] = 0;
        if (this.nameCount != 0) {
            // This is a linear search among the names registered so far. Stopping at nameCount
            // means the name is new.
            while(!this.mapName.equals(this.mapNames[this.mapNameIndex[mapIndex]])) {
                ++this.mapNameIndex[mapIndex];
                if (this.mapNameIndex[mapIndex] == this.nameCount) {
                    break;
                }
            }
            
            if (this.mapNameIndex[mapIndex] == this.nameCount) {
                // At most one name is added per map, so mapNames (sized mapCount) cannot overflow.
                this.mapNames[this.mapNameIndex[mapIndex]] = this.mapName;
                ++this.nameCount;
            }
        } else {

            this.mapNames[0] = this.mapName;
            ++this.nameCount;
        }
        

        // 4 bytes are skipped before the rectangle count.
        this.readPos += 4;
        
        this.rectCount[mapIndex] = this.readInt();
        this.rectX[mapIndex] = new int[this.rectCount[mapIndex]];
        this.rectY[mapIndex] = new int[this.rectCount[mapIndex]];
        this.rectW[mapIndex] = new int[this.rectCount[mapIndex]];
        this.rectH[mapIndex] = new int[this.rectCount[mapIndex]];
        
        for(int rectIndex = 0; rectIndex < this.rectCount[mapIndex]; ++rectIndex) {
            this.rectX[mapIndex][rectIndex] = this.readInt();
            this.rectY[mapIndex][rectIndex] = this.readInt();
            // The file stores right and bottom edges, which are turned into width and height here.
            // For example, 10,20,42,52 gives a width of 32 and a height of 32.
            this.rectW[mapIndex][rectIndex] = this.readInt() - this.rectX[mapIndex][rectIndex];
            this.rectH[mapIndex][rectIndex] = this.readInt() - this.rectY[mapIndex][rectIndex];
        }
        
 
        this.spriteCount[mapIndex] = this.readInt();
        this.drawX[mapIndex] = new short[this.spriteCount[mapIndex]];
        this.drawY[mapIndex] = new short[this.spriteCount[mapIndex]];
        this.spriteX[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.spriteY[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.spriteW[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.spriteH[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.frameX[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.frameY[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.frameW[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.frameH[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.frameCount[mapIndex] = new int[this.spriteCount[mapIndex]];
        this.partX[mapIndex] = new short[this.spriteCount[mapIndex]][];
        this.partY[mapIndex] = new short[this.spriteCount[mapIndex]][];
        this.partIndex[mapIndex] = new short[this.spriteCount[mapIndex]][];
        
        for(int spriteIndex = 0; spriteIndex < this.spriteCount[mapIndex]; ++spriteIndex) {
            // Each sprite record begins with a 32-byte block that is skipped.
            this.readPos += 32;
            
           
            this.drawX[mapIndex][spriteIndex] = this.readShort();
            this.drawY[mapIndex][spriteIndex] = this.readShort();
            
            this.spriteX[mapIndex][spriteIndex] = this.readInt();
            this.spriteY[mapIndex][spriteIndex] = this.readInt();
            this.spriteW[mapIndex][spriteIndex] = this.readInt() - this.spriteX[mapIndex][spriteIndex];
            this.spriteH[mapIndex][spriteIndex] = this.readInt() - this.spriteY[mapIndex][spriteIndex];
            
            this.frameX[mapIndex][spriteIndex] = this.readInt();
            this.frameY[mapIndex][spriteIndex] = this.readInt();
            this.frameW[mapIndex][spriteIndex] = this.readInt() - this.frameX[mapIndex][spriteIndex];
            this.frameH[mapIndex][spriteIndex] = this.readInt() - this.frameY[mapIndex][spriteIndex];
            
            this.frameCount[mapIndex][spriteIndex] = this.readInt();
            this.partX[mapIndex][spriteIndex] = new short[this.frameCount[mapIndex][spriteIndex]];
            this.partY[mapIndex][spriteIndex] = new short[this.frameCount[mapIndex][spriteIndex]];
            this.partIndex[mapIndex][spriteIndex] = new short[this.frameCount[mapIndex][spriteIndex]];
            
            for(int frameIndex = 0; frameIndex < this.frameCount[mapIndex][spriteIndex]; ++frameIndex) {
                // Each part takes 4 shorts: a rectangle index, an x offset, a y offset, and 2
                // skipped bytes. draw() relies on this order, whatever the field names say.
                this.partX[mapIndex][spriteIndex][frameIndex] = this.readShort();
                this.partY[mapIndex][spriteIndex][frameIndex] = this.readShort();
                this.partIndex[mapIndex][spriteIndex][frameIndex] = this.readShort();
                this.readPos += 2;
            }
        }
        
// 读取动作数量
        this.actionCount[mapIndex] = this.readInt();
        this.actionNames[mapIndex] = new String[this.actionCount[mapIndex]];
        this.actionFrameCount[mapIndex] = new int[this.actionCount[mapIndex]];
        this.actionParts[mapIndex] = new short[this.actionCount[mapIndex]][];
        this.actionSpeed[mapIndex] = new byte[this.actionCount[mapIndex]];
        
     
        for(int actionIndex = 0; actionIndex < this.actionCount[mapIndex]; ++actionIndex) {
            this.actionNames[mapIndex][actionIndex] = this.readString();

            // The stored speed is halved with integer division and never goes below 1. For
            // example, 7 gives 3 and 1 gives 1.
            this.actionSpeed[mapIndex][actionIndex] = (byte) Math.max(1, this.readShort() * 50 / 100);
            this.actionFrameCount[mapIndex][actionIndex] = this.readInt();
            this.actionParts[mapIndex][actionIndex] = new short[this.actionFrameCount[mapIndex][actionIndex]];
            
            for(int frameIndex = 0; frameIndex < this.actionFrameCount[mapIndex][actionIndex]; ++frameIndex) {
                // Each action frame holds a sprite index for this map.
                this.actionParts[mapIndex][actionIndex][frameIndex] = this.readShort();
            }
        }
    }


    /**
     * Only the first mapCount keys are searched. A miss logs a message and returns -1.
     */
    public int typeIndex(short typeKey) {
        int index = 0;
        
     
        while(typeKey != this.typeKeys[index]) {
            ++index;
            if (index == this.mapCount) {
                System.out.println(new StringBuffer().append("Type Error:").append(typeKey).append(" doesn't exit!").toString());
                return -1;
            }
        }
        
        return index;
    }


    /**
     * A miss logs a message and returns -1. Callers must check for -1 before indexing with it.
     */
    public int actionIndex(int mapIndex, String actionName) {
        int index = 0;
      
        while(!actionName.equals(this.actionNames[mapIndex][index])) {
            ++index;
            if (index == this.actionCount[mapIndex]) {
                System.out.println(new StringBuffer().append("Action Error:").append(actionName).append(" doesn't exit!").toString());
                return -1;
            }
        }
        
        return index;
    }


    public short getActionSpeed(int mapIndex, int actionIndex) {
        return this.actionSpeed[mapIndex][actionIndex];
    }

  
    public int getActionFrameCount(int mapIndex, int actionIndex) {
        return this.actionFrameCount[mapIndex][actionIndex];
    }


    /**
     * The action frame is first turned into a sprite index, and the getters below return that
     * sprite's values.
     */
    public int getFrameX(int mapIndex, int actionIndex, int frameIndex) {
        return this.frameX[mapIndex][this.actionParts[mapIndex][actionIndex][frameIndex]];
    }


    public int getFrameY(int mapIndex, int actionIndex, int frameIndex) {
        return this.frameY[mapIndex][this.actionParts[mapIndex][actionIndex][frameIndex]];
    }


    public int getFrameW(int mapIndex, int actionIndex, int frameIndex) {
        return this.frameW[mapIndex][this.actionParts[mapIndex][actionIndex][frameIndex]];
    }


    public int getFrameH(int mapIndex, int actionIndex, int frameIndex) {
        return this.frameH[mapIndex][this.actionParts[mapIndex][actionIndex][frameIndex]];
    }


    public int getSpriteX(int mapIndex, int actionIndex, int frameIndex) {
        return this.spriteX[mapIndex][this.actionParts[mapIndex][actionIndex][frameIndex]];
    }


    public int getSpriteY(int mapIndex, int actionIndex, int frameIndex) {
        return this.spriteY[mapIndex][this.actionParts[mapIndex][actionIndex][frameIndex]];
    }


    public int getSpriteW(int mapIndex, int actionIndex, int frameIndex) {
        return this.spriteW[mapIndex][this.actionParts[mapIndex][actionIndex][frameIndex]];
    }


    public int getSpriteH(int mapIndex, int actionIndex, int frameIndex) {
        return this.spriteH[mapIndex][this.actionParts[mapIndex][actionIndex][frameIndex]];
    }


    // 逐块裁剪并绘制当前动作帧的各个图块
    public void draw(Graphics graphics, int x, int y, int mapIndex, int actionIndex, int frameIndex) {

        // currentAction and currentPart are scratch fields reused on every call, so draw is not
        // reentrant.
        this.currentAction = this.actionParts[mapIndex][actionIndex][frameIndex];
        
 
        for(int frameIndex2 = 0; frameIndex2 < this.frameCount[mapIndex][this.currentAction]; ++frameIndex2) {
            this.currentPart = this.partX[mapIndex][this.currentAction][frameIndex2];
            
            // Each part is clipped to its rectangle's size at the sprite offset plus the part
            // offset. The whole image is then shifted left and up by the rectangle origin so that
            // only that rectangle shows. Anchor 20 is TOP|LEFT. The clip is left set to the last
            // part when the method returns.
            graphics.setClip(x + this.drawX[mapIndex][this.currentAction] + this.partY[mapIndex][this.currentAction][frameIndex2], y + this.drawY[mapIndex][this.currentAction] + this.partIndex[mapIndex][this.currentAction][frameIndex2], this.rectW[mapIndex][this.currentPart], this.rectH[mapIndex][this.currentPart]);
            graphics.drawImage(this.images[this.mapNameIndex[mapIndex]], x + this.drawX[mapIndex][this.currentAction] + this.partY[mapIndex][this.currentAction][frameIndex2] - this.rectX[mapIndex][this.currentPart], y + this.drawY[mapIndex][this.currentAction] + this.partIndex[mapIndex][this.currentAction][frameIndex2] - this.rectY[mapIndex][this.currentPart], 20);
        }
    }

}
