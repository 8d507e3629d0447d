/*
 * Holds the position, movement and animation state of one scene sprite and steps, measures and
 * draws it against a shared MapData. bind() must run first: it stores the map and turns the
 * sprite's type and actionName into the indices used for frame timing, frame rectangles and
 * drawing. Each update() moves the sprite by speed in its direction and advances the frame. After
 * each full animation loop it counts repeats against the path's (direction, repeat count) pairs,
 * switching direction and, for most types, the action. getBounds(), getCollisionBounds() and
 * draw() all write into one shared four-int array.
 */
import javax.microedition.lcdui.Graphics;

public class MovingSprite {
   public int posX;
   public int posY;
   public byte direction;
   public byte layer;
   public byte state;
   public byte speed;
   public byte ticks;
   /**
    * Ticks each frame stays on screen, looked up from the map for the current action.
    */
   public short frameTicks;
   public int frameCount;
   public int frame;
   public byte pathFlag;
   public String actionName;
   public short type;
   public String labelName;
   /**
    * Laid out as (direction, repeat count) pairs for the sprites SceneReader builds paths for; for
    * type 3715 SceneReader fills it with raw ints from the file instead.
    */
   public int[] path;
   /**
    * Number of ints used in path; while it is zero, update() does nothing.
    */
   public int pathLength;
   MapData map;
   /**
    * Index in path of the repeat count now being counted; it starts at 1, the count of the first
    * pair.
    */
   private byte pathStep;
   private byte stepRepeats;
   private int typeIndex;
   private int actionIndex;
   /**
    * Reused by every bounds call and by draw(), so an array returned earlier is overwritten by the
    * next call.
    */
   private int[] bounds;
   private int spareInt; // unused
   private int spareSlot; // unused
   private int spawnIndex; // unused

   public MovingSprite(short type) {
      this.type = type;
      this.pathStep = 1;
      this.stepRepeats = 0;
      this.ticks = 0;
      this.frame = 0;
      this.state = 0;
      this.layer = 0;
      this.pathFlag = 0;
      this.speed = 0;
      this.bounds = new int[4];
   }

   /**
    * Must run after actionName is set and before any other method that uses the map; type 3715
    * skips the lookups, so its indices stay 0.
    */
   public void bind(MapData map) {
      this.map = map;
      if(this.type != 3715) {
         this.typeIndex = map.typeIndex(this.type);
         this.actionIndex = map.actionIndex(this.typeIndex, this.actionName);
         this.frameTicks = map.getActionSpeed(this.typeIndex, this.actionIndex);
         this.frameCount = map.getActionFrameCount(this.typeIndex, this.actionIndex);
      }
   }

   public void setAction(String name) {
      this.actionName = name;
      // The test compares references, so only that exact array element skips the lookup and keeps
      // the current timing and frame.
      if(this.actionName != GameConstants.actionNames[13]) {
         // update() increments ticks before computing the frame, so -1 makes the next tick show
         // frame 0.
         this.ticks = -1;
         this.frame = 0;
         this.actionIndex = this.map.actionIndex(this.typeIndex, this.actionName);
         this.frameTicks = this.map.getActionSpeed(this.typeIndex, this.actionIndex);
         this.frameCount = this.map.getActionFrameCount(this.typeIndex, this.actionIndex);
      }
   }

   /**
    * Frame rectangle moved to the sprite's position; null means the current frame has zero width
    * or height. Types 3715 and 3525 get a fixed 32 by 32 box centred on the position.
    */
   public int[] getBounds() {
      if(this.type != 3715 && this.type != 3525) {
         this.bounds[0] = this.posX + this.map.getFrameX(this.typeIndex, this.actionIndex, this.frame);
         this.bounds[1] = this.posY + this.map.getFrameY(this.typeIndex, this.actionIndex, this.frame);
         this.bounds[2] = this.map.getFrameW(this.typeIndex, this.actionIndex, this.frame);
         this.bounds[3] = this.map.getFrameH(this.typeIndex, this.actionIndex, this.frame);
         return this.bounds[2] != 0 && this.bounds[3] != 0?this.bounds:null;
      } else {
         this.bounds[0] = this.posX - 16;
         this.bounds[1] = this.posY - 16;
         this.bounds[2] = 32;
         this.bounds[3] = 32;
         return this.bounds;
      }
   }

   /**
    * Like getBounds() but from the map's sprite rectangle, with four types using the fixed box; it
    * never returns null.
    */
   public int[] getCollisionBounds() {
      if(this.type != 3715 && this.type != 3525 && this.type != 9127 && this.type != 9317) {
         this.bounds[0] = this.posX + this.map.getSpriteX(this.typeIndex, this.actionIndex, this.frame);
         this.bounds[1] = this.posY + this.map.getSpriteY(this.typeIndex, this.actionIndex, this.frame);
         this.bounds[2] = this.map.getSpriteW(this.typeIndex, this.actionIndex, this.frame);
         this.bounds[3] = this.map.getSpriteH(this.typeIndex, this.actionIndex, this.frame);
         return this.bounds;
      } else {
         this.bounds[0] = this.posX - 16;
         this.bounds[1] = this.posY - 16;
         this.bounds[2] = 32;
         this.bounds[3] = 32;
         return this.bounds;
      }
   }

   /**
    * A negative state hides the sprite, and type 3715 is never drawn.
    */
   public void draw(Graphics g, int offsetX, int offsetY) {
      if(this.state >= 0) {
         if(this.type != 3715) {
            if(this.type >= 5073 && this.type != 9127 && this.type != 9317 && this.type != 6852) {
               // shadow ellipse under the lower half of the frame
               this.bounds[0] = this.map.getFrameX(this.typeIndex, this.actionIndex, this.frame);
               this.bounds[1] = this.map.getFrameY(this.typeIndex, this.actionIndex, this.frame);
               this.bounds[2] = this.map.getFrameW(this.typeIndex, this.actionIndex, this.frame);
               this.bounds[3] = this.map.getFrameH(this.typeIndex, this.actionIndex, this.frame);
               // The clip and the ellipse both cover the lower half of the frame rectangle: with
               // frame height 20 the ellipse starts 10 below the frame top and is 10 high.
               g.setClip(this.posX - offsetX + this.bounds[0], this.posY - offsetY + this.bounds[1] + (this.bounds[3] >> 1), this.bounds[2], this.bounds[3] >> 1);
               g.setColor(0x0b1739);
               g.fillArc(this.posX - offsetX + this.bounds[0], this.posY - offsetY + this.bounds[1] + (this.bounds[3] >> 1), this.bounds[2], this.bounds[3] >> 1, 0, 360);
            }

            this.map.draw(g, this.posX - offsetX, this.posY - offsetY, this.typeIndex, this.actionIndex, this.frame);
         }
      }
   }

   /**
    * Runs only with a path and a non-negative state; types 3715 and 3525 never move.
    */
   public void update() {
      if(this.pathLength > 0) {
         if(this.state >= 0) {
            if(this.type != 3715 && this.type != 3525) {
               // Direction 0 lowers y, 1 raises x, 2 raises y, 3 lowers x.
               switch(this.direction) {
               case 0:
                  this.posY -= this.speed;
                  break;
               case 1:
                  this.posX += this.speed;
                  break;
               case 2:
                  this.posY += this.speed;
                  break;
               case 3:
                  this.posX -= this.speed;
               }

               ++this.ticks;
               // With frameTicks 3 and frameCount 4, ticks 0 to 11 give frames 0 to 3 and tick 12
               // gives frame 4, which wraps back to 0.
               this.frame = this.ticks / this.frameTicks;
               if(this.frame >= this.frameCount) {
                  this.ticks = 0;
                  this.frame = 0;
                  ++this.stepRepeats;
                  // path holds (direction, repeat count) pairs
                  if(this.stepRepeats == this.path[this.pathStep]) {
                     this.stepRepeats = 0;
                     ++this.pathStep;
                     // Reaching the end wraps to the first pair's direction at index 0.
                     if(this.pathStep == this.pathLength) {
                        this.pathStep = 0;
                     }

                     this.direction = (byte)this.path[this.pathStep];
                     // These three types keep their current action when turning.
                     if(this.type != 6852 && this.type != 9317 && this.type != 9127) {
                        this.setAction(GameConstants.actionNames[this.direction]);
                     }

                     ++this.pathStep;
                  }
               }

            }
         }
      }
   }
}
