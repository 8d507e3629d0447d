/*
 * Runs one level of a tile-based game as a small state machine with states 40 (playing), 41
 * (respawn), 42 (loading between stages), 43 (level end) and 44 (quit). The canvas calls
 * changeState to run an entry action when nextState differs from currentState, then tick, paint,
 * keyPressed and keyReleased, each of which dispatches on currentState. During play, held keys set
 * bits in dirMask, handleInput turns them into tile-sized moves of the player sprite at
 * startIndex, and updatePlaying checks the player against every other sprite by type to collect
 * items, attach to objects, reach the exit or lose a life. Drawing goes through an off-screen
 * buffer: tile layers clipped to the camera, then sprites per layer in the order sortDrawOrder
 * keeps, then a HUD on the real screen. tick returns -1 while the level keeps running and another
 * code when control should leave it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all per-level state: counters, camera, input mask and the SceneReader whose sprites and
 * tile attributes every method reads and writes.
 */
public final class LevelScreen {
    MainCanvas canvas; //所属画布
    /**
     * Countdown shared by the loading and level-end phases; paintFade and paintLevelEnd derive the
     * height of the black bars from it.
     */
    public byte timer; //计时器
    /**
     * True until the first startLevel, which uses it to choose the short 10-frame start over the
     * 30-frame exit sequence that saves progress and needs a loaded level.
     */
    public boolean firstLoad;
    /**
     * When lives is negative it is never decremented or incremented, the HUD shows ??? and a death
     * always leads to respawn. startLevel increments stage before the map is loaded, so the first
     * level loaded is listIndex + 1.
     */
    public byte lives, stage; //剩余生命和关卡index
    /**
     * Counts type-1104 pickups; only the constructor zeroes it, so it carries over between stages.
     */
    public int gems; //已收集宝石数量
    /**
     * Reset to 0 by initLevel; the exit sprite opens only when this is exactly 3.
     */
    public byte keys; //已收集钥匙数量
    /**
     * changeState copies nextState into currentState after running the entry action; -1 means no
     * state has been entered yet. cameraX and cameraY are the map pixel at the top-left of the
     * view.
     */
    private int nextState, currentState, cameraX, cameraY;
    /**
     * Camera rectangle as {x, y, width, height}, the same layout collides expects, used in
     * paintPlaying to skip sprites that are off screen.
     */
    private int []cameraPos;
    /**
     * spritesByLayer holds sprite indices per layer, and layerSpriteCounts[layer] is how many
     * entries are in use. The order is rewritten by sortDrawOrder.
     */
    private int[][] spritesByLayer;
    private int[] layerSpriteCounts;
    public byte dirMask; //方向（用作位运算）：1<<0-上；1<<1-右；1<<2-下；1<<3-左；1<<4-两格移动
    /**
     * Index of the sprite the player rides while in state 3; followTarget copies that sprite's
     * position onto the player each frame.
     */
    private int targetIndex;
    /**
     * Respawn point: loadLevel sets it to the start position and a type-3317 checkpoint overwrites
     * it.
     */
    public int targetX, targetY;
    /**
     * Current map, sprite array and tile attributes; replaced on each loadLevel.
     */
    SceneReader level;
    /**
     * Base-2 logarithm of the tile size, computed in loadLevel, so pixel-to-tile conversion is a
     * shift and the offset inside a tile is pos & (tileWidth - 1). With 16-pixel tiles the shift
     * is 4.
     */
    private int shiftX,shiftY;
    /**
     * Maps paint order to layer index; loadLevel fills it with the identity order 0, 1, 2 and so
     * on.
     */
    private int[] drawOrder;
    /**
     * One image per tile, indexed [tileset][tile], each cut from a tileset image at tileWidth by
     * tileHeight.
     */
    public Image [][] tileImages;
    /**
     * Screen-sized off-screen image that tile layers and sprites are drawn into before one copy to
     * the screen.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Scratch values of paintLayer: the tile being drawn and the screen position of its cell.
     */
    short tileId;
    int drawOffsetX,drawOffsetY;
    /**
     * Starts with currentState -1 and nextState 42, so the first changeState runs startLevel.
     * level is still null here; firstLoad being true keeps startLevel from touching it.
     */
    public LevelScreen(MainCanvas canvas) 
    {
        this.canvas = canvas;
        this.stage = this.canvas.listIndex;
        this.gems = 0;
        this.firstLoad = true;
        this.currentState = -1; // 初始为无效状态-1
        this.nextState = 42; // 初始状态为等待状态42
        this.cameraPos = new int [4];
        // The width and height of the camera rectangle stay at the screen size; only x and y
        // change later.
        this.cameraPos[2] = GameConstants.screenWidth;
        this.cameraPos[3] = GameConstants.screenHeight;
        this.buffer = Image.createImage(GameConstants.screenWidth,GameConstants.screenHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }
    /**
     * Runs the entry action for nextState and records it as current. Resetting frameCount here
     * restarts the four-frame tile scroll in paintLayer and any other frame-based timing on each
     * transition.
     */
    public void changeState() 
    {
        // Entry actions must run only once per transition, so nothing happens while the state is
        // unchanged.
        if (this.nextState == this.currentState)
            return;
        MainCanvas.frameCount = 0; // 重置帧计数
        switch (this.nextState) 
        {
            case 40: // 进入游戏中状态
                enterPlaying();
                break;
            case 41: // 进入复活状态
                enterRespawn();
                break;
            case 42: // 进入等待状态
                startLevel();
                break;
            case 43: // 进入游戏结束状态
                enterLevelEnd();
                break;
            case 44: // 进入退出状态
                enterQuit();
                break;
            // An unmatched value still becomes currentState below; tick, paint and the key
            // handlers then do nothing for it.
            default:
                break;
        }
        this.currentState = this.nextState;
    }
    /**
     * Advances the current state by one frame. Transitions are requested by writing nextState and
     * take effect at the next changeState. The return value is -1 while the level keeps running.
     */
    public int tick() 
    {
        int result = -1; // 循环返回值
        switch (this.currentState) 
        {
            case 40: // 游戏中
                result = updatePlaying();
                break;
            case 41: // 复活
                result = updateRespawn();
                break;
            case 42: // 等待
                result = updateWaiting();
                break;
            case 43: // 游戏结束
                result = updateLevelEnd();
                break;
            case 44: // 退出
                result = updateQuit();
                // In the quit state, a result of 40 is taken as a request to resume play and is
                // not passed to the caller.
                if (result == 40)
                {
                    this.nextState = result;
                    result = -1;
                }
                break;
            default:
                break;
        }
        // Values below 40 name a screen outside the level, as pressDirection does with 3. The
        // value is returned once and nextState falls back to 40; with currentState at 40 the
        // following changeState then does nothing.
        if (this.nextState < 40) // 转到关卡之外的状态
        {
            result = this.nextState;
            this.nextState = 40;
        }
        return result;
    }
    /**
     * Respawn and the open parts of the loading fade reuse paintPlaying, so the level stays
     * visible during those phases.
     */
    public void paint(Graphics graphics) 
    {
        switch (this.currentState) 
        {
            case 40: // 游戏中
                paintPlaying(graphics);
                break;
            case 41: // 复活
                paintRespawn(graphics);
                break;
            case 42:
                paintFade(graphics);
                break;
            case 43:
                paintLevelEnd(graphics);
                break;
            case 44:
                paintQuit(graphics);
            default:
                break;
        }
    }
    /**
     * Only the playing state reacts to keys; the handlers of the other states are empty.
     */
    public void keyPressed()
    {
        switch(this.currentState)
        {
            case 40:
                //关卡内按键
                pressDirection();
                break;
            case 41:
                keyPressedRespawn();
                break;
            case 42:
                keyPressedWaiting();
                break;
            case 43:
                keyPressedLevelEnd();
                break;
            case 44:
                keyPressedQuit();
                break;
            default:
                break;
        }
    }
    public void keyReleased()
    {
        switch(this.currentState)
        {
            case 40:
                //关卡内按键
                releaseDirection();
                break;
            case 41:
                keyReleasedRespawn();
                break;
            case 42:
                keyReleasedWaiting();
                break;
            case 43:
                keyReleasedLevelEnd();
                break;
            case 44:
                keyReleasedQuit();
                break;
            default:
                break;
        }
    }
    /**
     * Nothing is needed on entering play because initLevel or the respawn sequence has already
     * placed and reset the player.
     */
    public void enterPlaying() 
    {
        
    }
    /**
     * One frame of play. The order matters: input moves the player, the camera follows, every
     * other sprite updates and is tested against the player, then platforms carry sprites,
     * followTarget attaches or snaps the player, the tile under the player is checked and draw
     * order is rebuilt. Transitions are only requested through nextState.
     */
    private int updatePlaying() 
    {
        handleInput();
        updateCamera();
        //更新所有物体状态
        for (int idx = 0; idx < this.level.spriteCount; ++idx) 
        {
            // The player is skipped so it is neither updated as an ordinary sprite nor tested
            // against itself.
            if (idx != this.level.startIndex)
            {
                //更新物体状态
                updateSprite(idx);
                //判断碰撞
                if (this.level.sprites[idx].state < 0 || this.level.sprites[this.level.startIndex].state >= 4)
                    continue;
                // Any overlap counts here, whether the rectangles only touch areas (1) or each
                // centre lies in the other (2).
                if (collides(this.level.sprites[this.level.startIndex].getBounds(), this.level.sprites[idx].getBounds()) > 0)
                {
                    switch (this.level.sprites[idx].type) 
                    {
                        // State -1 hides the picked-up sprite; paintPlaying stops drawing it and
                        // the check above stops further hits.
                        case 375:
                            this.keys++;
                            this.level.sprites[idx].state = -1;
                            break;
                        case 1104:
                            this.gems++;
                            this.level.sprites[idx].state = -1;
                            break;
                        // The extra life is only added when lives is not negative, so the negative
                        // marker is kept.
                        case 1098:
                            if (this.lives >= 0) {
                                this.lives++;
                            }
                            this.level.sprites[idx].state = -1;
                            break;
                        // Only the first contact in state 0 does anything: the sprite moves to
                        // state 1 with action 5. For type 1106, updateSprites then moves it on to
                        // states 2 and 3.
                        case 1006:
                        case 1106:
                            if (this.level.sprites[idx].state != 0) {
                                break;
                            }
                            this.level.sprites[idx].state = 1;
                            this.level.sprites[idx].setAction(GameConstants.actionNames[5]);
                            break;
                        case 3317:
                            // The checkpoint only fires when the player is idle and exactly
                            // centred on a tile: with 16-pixel tiles, posX & 15 must equal 8, and
                            // likewise for posY.
                            if (this.level.sprites[this.level.startIndex].state != 0 || (this.level.sprites[this.level.startIndex].posX & this.level.tileWidth - 1) != this.level.tileWidth >> 1 || (this.level.sprites[this.level.startIndex].posY & this.level.tileHeight - 1) != this.level.tileHeight >> 1) {
                                break;
                            }
                            // This position becomes the point updateRespawn moves the player back
                            // to after a death.
                            this.targetX = this.level.sprites[this.level.startIndex].posX;
                            this.targetY = this.level.sprites[this.level.startIndex].posY;
                            this.level.sprites[idx].state = 1;
                            this.level.sprites[idx].setAction(GameConstants.actionNames[6]);
                            break;
                        case 3525:
                            // The exit only works in state 2, which updateSprites reaches after
                            // keys hits 3 and the opening animation ends. Stages below 5 load the
                            // next stage through state 42, later ones end the game through 43.
                            if (this.level.sprites[this.level.startIndex].state != 0 || this.level.sprites[idx].state != 2) {
                                break;
                            }
                            // Clearing the mask stops keys that are still held from moving the
                            // player during the transition.
                            this.dirMask = 0;
                            this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[7]);
                            if (this.stage < 5) {
                                this.nextState = 42;
                                break;
                            }
                            this.nextState = 43;
                            break;
                        case 3497:
                            // The player must be idle to attach. The sprite starts action 5 if it
                            // was idle; updateSprites later drops the player back to state 0 when
                            // that animation ends.
                            if (this.level.sprites[this.level.startIndex].state != 0) {
                                break;
                            }
                            if (this.level.sprites[idx].state == 0) {
                                this.level.sprites[idx].state = 1;
                                this.level.sprites[idx].setAction(GameConstants.actionNames[5]);
                            }
                            // State 3 makes followTarget copy this sprite's position onto the
                            // player each frame.
                            this.level.sprites[this.level.startIndex].state = 3;
                            this.targetIndex = idx;
                            break;
                        // Same attachment as above but without changing the touched sprite.
                        case 9127:
                        case 9317:
                            if (this.level.sprites[this.level.startIndex].state != 0) {
                                break;
                            }
                            this.level.sprites[this.level.startIndex].state = 3;
                            this.targetIndex = idx;
                            break;
                        // Any other type kills the player. With lives at 1 the count drops to 0
                        // and the game goes to 43; with 3 it drops to 2 and goes to respawn (41);
                        // a negative count stays as is and always respawns.
                        default:
                            if(this.lives > 0)
                            {
                                this.lives--;
                            }
                            //设置死亡状态
                            this.level.sprites[this.level.startIndex].state = 4;
                            if(this.lives != 0)
                            {
                                this.nextState = 41;
                            }
                            else
                            {
                                this.nextState = 43;
                            }
                            break;
                    }
                }
            }
        }
        //更新场景物体
        updateSprites();
        //主角跟随目标
        followTarget();
        //判断死亡（踩到属性为2的地块）
        if (this.level.sprites[this.level.startIndex].state == 0 && this.level.getAttr(this.level.sprites[this.level.startIndex].posX >> this.shiftX, this.level.sprites[this.level.startIndex].posY >> this.shiftY) == 2 && this.level.sprites[this.level.startIndex].state != 3) 
        {
            if (this.lives > 0) 
            {
                this.lives--;
            }
            // 设置死亡状态
            this.level.sprites[this.level.startIndex].state = 4;
            if (this.lives != 0) 
            {
                this.nextState = 41;
            }
            else 
            {
                this.nextState = 43;
            }
        }
        // Sorting after every position change lets the next paint draw sprites lower on the map
        // over those above.
        sortDrawOrder();
        return -1;
    }
    /**
     * Map layers and sprites are drawn into the off-screen buffer, which is then copied to the
     * screen. The HUD is drawn directly on top.
     */
    public void paintPlaying(Graphics graphics) 
    {
        // The white fill is covered by the full-screen buffer copy below; the buffer itself is not
        // cleared, so each layer draws over what the buffer held before.
        graphics.setClip(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
        for (int layer = 0; layer < this.level.layerCount; ++layer) 
        {
            // Layers go into the buffer in drawOrder, so later entries cover earlier ones.
            paintLayer(this.bufferGraphics, this.drawOrder[layer]);
        }
        for (int group = 0; group < this.level.spriteLayerCount; ++group) 
        {
            for (int index = 0; index < this.layerSpriteCounts[group]; ++index) 
            {
                // Within each layer, sprites draw in the order sortDrawOrder left in
                // spritesByLayer; hidden sprites (state below 0) are skipped.
                if (this.level.sprites[this.spritesByLayer[group][index]].state >= 0) 
                {
                    // Sprites whose collision rectangle does not overlap the camera rectangle are
                    // not drawn.
                    if(collides(this.level.sprites[this.spritesByLayer[group][index]].getCollisionBounds(), this.cameraPos) > 0)
                    {
                        this.level.sprites[this.spritesByLayer[group][index]].draw(this.bufferGraphics, this.cameraX, this.cameraY);
                    }
                }
            }
        }
        graphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
        graphics.setColor(0);
        // Black bar 16 pixels high across the top, behind the HUD icons and counters.
        graphics.fillRect(0,0,GameConstants.screenWidth,16);
        //信息栏-生命、钥匙、宝石
        graphics.setClip(2,2,17,13);
        graphics.drawImage(MainCanvas.iconImage,2,2,Graphics.TOP | Graphics.LEFT);
        graphics.setClip(51,3,11,10);
        graphics.drawImage(MainCanvas.iconImage,34,-6,Graphics.TOP | Graphics.LEFT);
        graphics.setClip(94,4,15,9);
        graphics.drawImage(MainCanvas.iconImage,77,4,Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
        graphics.setColor(0xffffff);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        //剩余生命
        if(this.lives >= 0)
        {
            graphics.drawString("x" + this.lives,21,2,Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            graphics.drawString("???",21,2,Graphics.TOP | Graphics.LEFT);
        }
        //钥匙数
        graphics.drawString("x" + this.keys,64,2,Graphics.TOP | Graphics.LEFT);
        //宝石数
        graphics.drawString("x" + this.gems,111,2,Graphics.TOP | Graphics.LEFT);
        //游戏菜单提示
        if(this.currentState == 40)
        {
            graphics.setClip(2,184,24,22);
            graphics.drawImage(MainCanvas.iconImage,2,165,Graphics.TOP | Graphics.LEFT);
        }
    }
    /**
     * Sets bits of dirMask from the pressed key: 2 sets bit 0 (up), 6 bit 1 (right), 8 bit 2
     * (down) and 4 bit 3 (left). handleInput reads the mask every frame, so a move repeats as long
     * as the key is held.
     */
    private void pressDirection()
    {
        switch (MainCanvas.keyCode) 
        { 
            case 2: 
                this.dirMask |= 1;
                break;
            case 4: 
                this.dirMask |= 8;
                break;
            case 6: 
                this.dirMask |= 2;
                break;
            case 8: 
                this.dirMask |= 4;
                break;
            case 5:
                // Key 5 requests a double step in the direction the player already faces: facing 1
                // (right) sets 0x10 | 0x02 = 0x12.
                this.dirMask |= 0x10 | 1 << this.level.sprites[this.level.startIndex].direction; // 两格移动
                break;
            case 10: // 离开关卡
                // Key 10 asks tick to leave the level: nextState 3 is returned to the caller, with
                // menuIndex set on the canvas first.
                this.canvas.menuIndex = 1;
                this.nextState = 3;
                break;
            default:
                break;
        }
    }
    /**
     * Each release clears its own direction bit and also bit 4, so releasing any direction key
     * ends a double step.
     */
    private void releaseDirection()
    {
        switch (MainCanvas.keyCode) 
        {
            case 2:
                this.dirMask &= ~0x11;
                break;
            case 4:
                this.dirMask &= ~0x18;
                break;
            case 6:
                this.dirMask &= ~0x12;
                break;
            case 8:
                this.dirMask &= ~0x14;
                break;
            case 5:
                this.dirMask &= ~(0x10 | 1 << this.level.sprites[this.level.startIndex].direction);
                break;
        }
    } 
    /**
     * State 41: the player dies and input is cleared before updateRespawn takes over.
     */
    private void enterRespawn()
    {
        this.level.sprites[this.level.startIndex].state = 4; // 死亡状态
        this.dirMask = 0;
        this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[7]);
    }
    /**
     * The phases are chosen by the player's current action, compared by reference against the
     * actionNames entries. First the death animation plays. Then the player travels back to
     * targetX and targetY. Then the revive animation plays. After that the game returns to state
     * 40 with the player at rest.
     */
    private int updateRespawn()
    {
        boolean scrolling = false; // 是否继续滚动
        if(this.level.sprites[this.level.startIndex].actionName == GameConstants.actionNames[7])
        {
            if(this.level.sprites[this.level.startIndex].frame < this.level.sprites[this.level.startIndex].frameCount - 1)
            {
                //死亡动画
                this.level.sprites[this.level.startIndex].ticks++;
                // The frame is derived from the tick count: with frameTicks 2, ticks 1 to 5 give
                // frames 0, 1, 1, 2, 2. The animation stops advancing once frame reaches
                // frameCount - 1.
                this.level.sprites[this.level.startIndex].frame = this.level.sprites[this.level.startIndex].ticks / this.level.sprites[this.level.startIndex].frameTicks;
            }
            else
            {
                //死亡动画播放完毕，销毁
                this.level.sprites[this.level.startIndex].state = -1;
                this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[13]);
            }
        }
        else if(this.level.sprites[this.level.startIndex].actionName == GameConstants.actionNames[13])
        {
            if(this.level.sprites[this.level.startIndex].posX < this.targetX)
            {
                // Each axis moves at most 16 pixels per frame and never overshoots: a gap of 40
                // pixels closes in steps of 16, 16 and 8.
                this.level.sprites[this.level.startIndex].posX += Math.min(16, this.targetX - this.level.sprites[this.level.startIndex].posX);
                scrolling = true; // 继续滚动
            }
            else if(this.level.sprites[this.level.startIndex].posX > this.targetX)
            {
                this.level.sprites[this.level.startIndex].posX -= Math.min(16, this.level.sprites[this.level.startIndex].posX - this.targetX);
                scrolling = true; // 继续滚动
            }
            if(this.level.sprites[this.level.startIndex].posY < this.targetY)
            {
                this.level.sprites[this.level.startIndex].posY += Math.min(16, this.targetY - this.level.sprites[this.level.startIndex].posY);
                scrolling = true; // 继续滚动
            }
            else if(this.level.sprites[this.level.startIndex].posY > this.targetY)
            {
                this.level.sprites[this.level.startIndex].posY -= Math.min(16, this.level.sprites[this.level.startIndex].posY - this.targetY);
                scrolling = true; // 继续滚动
            }
            // Moving the camera each step makes the view scroll along with the invisible player.
            this.updateCamera();
            if(!scrolling)
            {
                //目标点滚动停止
                this.level.sprites[this.level.startIndex].state = 5; // 复活中
                // The player revives facing direction 2 with action 4.
                this.level.sprites[this.level.startIndex].direction = 2;
                this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[4]);
            }
        }
        else if(this.level.sprites[this.level.startIndex].actionName == GameConstants.actionNames[4])
        {
            if(this.level.sprites[this.level.startIndex].frame < this.level.sprites[this.level.startIndex].frameCount - 1)
            {
                //复活动画
                this.level.sprites[this.level.startIndex].ticks++;
                this.level.sprites[this.level.startIndex].frame = this.level.sprites[this.level.startIndex].ticks / this.level.sprites[this.level.startIndex].frameTicks;
            }
            else
            {
                //复活结束，回到游戏
                this.level.sprites[this.level.startIndex].state = 0;
                // actionNames[10] is the idle action for direction 2, which is direction + 8 as
                // handleInput uses.
                this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[10]);
                this.nextState = 40;
            }
        }
        // Other sprites keep updating and animating during respawn, but no collisions are checked
        // here.
        for (int idx = 0; idx < this.level.spriteCount; ++idx) 
        {
            if (idx != this.level.startIndex)
            {
                // 更新物体状态
                updateSprite(idx);
            }
        }
        updateSprites();
        return -1;
    }
    private void paintRespawn(Graphics graphics) 
    {
        paintPlaying(graphics);
    }
    private void keyPressedRespawn() {}
    private void keyReleasedRespawn() {}
    /**
     * Entry action of state 42. stage is advanced first, so the map loaded by initLevel, the saved
     * unlock count and the stage name shown by paintFade all use the new value.
     */
    private void startLevel() 
    {
        ++this.stage;
        //初始
        if(this.firstLoad)
        {
            //黑屏
            this.timer = 10;
            this.firstLoad = false;
        }
        else
        {
            //保存游戏
            MainCanvas.unlockedStages = (byte) Math.max(MainCanvas.unlockedStages, this.stage+1);
            byte[] state = new byte [2];
            state[0] = this.canvas.soundOn ? (byte) 1 : 0;
            state[1] = MainCanvas.unlockedStages;
            MainCanvas.saveStore.writeRecord(1, state);
            // 30 frames: 10 for the exit animation (timer 29 to 20), the music stop at 19, closing
            // bars down to 10, the load at 9 and opening bars down to 0.
            this.timer = 30;
            //播放离开动画
            this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[7]);
        }
    }
    /**
     * Timeline for one stage change, driven only by timer; each phase happens on the frame the
     * decremented timer enters its range.
     */
    private int updateWaiting() 
    {
        if (this.timer > 0)
        {
            --this.timer;
        }
        // Reached only when startLevel started the timer at 30. The player's exit animation plays
        // first, then the exitIndex sprite, until the timer drops to 19.
        if (this.timer > 19) 
        {
            //离开动画
            if(this.level.sprites[this.level.startIndex].actionName == GameConstants.actionNames[7])
            {
                if(this.level.sprites[this.level.startIndex].frame < this.level.sprites[this.level.startIndex].frameCount - 1)
                {
                    // 死亡动画
                    this.level.sprites[this.level.startIndex].ticks++;
                    this.level.sprites[this.level.startIndex].frame = this.level.sprites[this.level.startIndex].ticks / this.level.sprites[this.level.startIndex].frameTicks;
                }
                else
                {
                    // 死亡动画播放完毕，销毁
                    this.level.sprites[this.level.startIndex].state = -1;
                    this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[13]);
                }
            }
            else
            {
                // After the player's animation finishes, the sprite at exitIndex plays action 12
                // once and then idles in state 0.
                if(this.level.sprites[this.level.exitIndex].state == 2)
                {
                    //出口动画切换
                    this.level.sprites[this.level.exitIndex].state = 3;
                    this.level.sprites[this.level.exitIndex].setAction(GameConstants.actionNames[12]);
                }
                else if(this.level.sprites[this.level.exitIndex].state == 3)
                {
                    //出口动画
                    if(this.level.sprites[this.level.exitIndex].frame < this.level.sprites[this.level.exitIndex].frameCount - 1)
                    {
                        this.level.sprites[this.level.exitIndex].ticks++;
                        this.level.sprites[this.level.exitIndex].frame = this.level.sprites[this.level.exitIndex].ticks / this.level.sprites[this.level.exitIndex].frameTicks;
                    }
                    else
                    {
                        //动画结束
                        this.level.sprites[this.level.exitIndex].state = 0;
                        this.level.sprites[this.level.exitIndex].setAction(GameConstants.actionNames[4]);
                    }
                }
            }
        }
        else if (this.timer == 19) 
        {
            //暂停音乐
            if (this.canvas.soundOn) 
            {
                this.canvas.sounds[0].stopPlayback();
                this.canvas.gameMusicOn = false;
            }
        }
        else if (this.timer == 9) 
        {
            //重新加载
            initLevel();
            //播放音乐
            if (this.canvas.soundOn) 
            {
                this.canvas.sounds[0].startPlayback(true);
                this.canvas.gameMusicOn = true;
            }
        }
        else if (this.timer == 0) 
        {
            //加载完毕
            this.nextState = 40;
        }
        return -1;
    }
    /**
     * Draws the loading transition from timer. From 18 down to 11, black bars grow from top and
     * bottom by 13 pixels per frame: at 12 each is 13 * 7 = 91 pixels. At 10 and 9 the screen is
     * black with the stage panel. From 8 down to 1 the bars shrink as 13 * timer.
     */
    private void paintFade(Graphics graphics) 
    {
        if (this.timer >= 19) 
        {
            //过渡动画
            paintPlaying(graphics);
        }
        if (this.timer < 19 && this.timer > 10) 
        {
            //过渡动画
            paintPlaying(graphics);
            graphics.setClip(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0,0,GameConstants.screenWidth,13*(19 - this.timer));
            graphics.fillRect(0,GameConstants.screenHeight - 13*(19 - this.timer),GameConstants.screenWidth,13*(19 - this.timer));
        }
        else if(this.timer == 10 || this.timer == 9)
        {
            graphics.setColor(0);
            graphics.fillRect(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
            this.canvas.paintPanel(graphics, 32, 62, 112, 84);
            graphics.setClip(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
            graphics.setColor(0x603913);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
            // stageNames is indexed by the already advanced stage, so the panel names the stage
            // being loaded.
            graphics.drawString(GameConstants.stageNames[this.stage],88,89,Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("读取游戏",88,119,Graphics.BOTTOM | Graphics.HCENTER);
        }
        else if (this.timer < 9 && this.timer > 0) 
        {
            //过渡动画
            paintPlaying(graphics);
            graphics.setClip(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0,0,GameConstants.screenWidth,13*(this.timer));
            graphics.fillRect(0,GameConstants.screenHeight - 13*(this.timer),GameConstants.screenWidth,13*(this.timer));
        }
    }
    private void keyPressedWaiting() {}
    private void keyReleasedWaiting() {}
    /**
     * Timer -1 makes paintLevelEnd keep drawing the level while the death animation plays.
     */
    private void enterLevelEnd() 
    {
        this.timer = -1;
        this.level.sprites[this.level.startIndex].state = 4; // 死亡状态
        this.dirMask = 0;
        this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[7]);
    }
    /**
     * Plays the player's death animation, then counts timer down from 8 to 0 while the bars close,
     * and on the next frame returns 2 with gameStarted cleared.
     */
    private int updateLevelEnd() 
    {
        if(this.level.sprites[this.level.startIndex].actionName == GameConstants.actionNames[7])
        {
            if(this.level.sprites[this.level.startIndex].frame < this.level.sprites[this.level.startIndex].frameCount - 1)
            {
                //死亡动画
                this.level.sprites[this.level.startIndex].ticks++;
                this.level.sprites[this.level.startIndex].frame = this.level.sprites[this.level.startIndex].ticks / this.level.sprites[this.level.startIndex].frameTicks;
            }
            else
            {
                // 死亡动画播放完毕，销毁
                this.level.sprites[this.level.startIndex].state = -1;
                this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[13]);
                // The bars in paintLevelEnd are 13 * (9 - timer) high: 13 pixels at timer 8, 117
                // at timer 0.
                this.timer = 8;
                if (this.canvas.soundOn) 
                {
                    this.canvas.sounds[0].stopPlayback();
                    this.canvas.gameMusicOn = false;
                }
            }
        }
        else if(this.level.sprites[this.level.startIndex].actionName == GameConstants.actionNames[13])
        {    
            if(this.timer <= 0)
            {
                MainCanvas.gameStarted = false;
                return 2;
            }
            this.timer--;
        }
        return -1;
    }
    private void paintLevelEnd(Graphics graphics) 
    {
        if(this.timer < 0)
        {
            paintPlaying(graphics);
        }
        else
        {
            graphics.setClip(0,0,GameConstants.screenWidth,GameConstants.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0,0,GameConstants.screenWidth,13*(9 - this.timer));
            graphics.fillRect(0,GameConstants.screenHeight - 13*(9 - this.timer),GameConstants.screenWidth,13*(9 - this.timer));
        }
    }
    private void keyPressedLevelEnd() {}
    private void keyReleasedLevelEnd() {}
    private void enterQuit() {}
    /**
     * Leaves the level on the first tick in this state, returning 2 with gameStarted cleared.
     */
    private int updateQuit() 
    {
        MainCanvas.gameStarted = false;
        return 2;
    }
    private void paintQuit(Graphics graphics) {}
    private void keyPressedQuit() {}
    private void keyReleasedQuit() {}
    /**
     * Loads the map for stage, buckets sprite indices by their layer, and resets lives to 3 and
     * keys to 0. Each sprite's layer must lie in 0..spriteLayerCount-1. Each bucket is sized to
     * spriteCount, so any split fits.
     */
    public void initLevel() 
    {
        loadLevel(this.stage);
        spritesByLayer = new int [this.level.spriteLayerCount][this.level.spriteCount];
        layerSpriteCounts = new int [this.level.spriteLayerCount];
        for(int i = 0;i < this.level.spriteLayerCount;i++)
        {
            layerSpriteCounts[i] = 0;
        }
        for (int i = 0; i < this.level.spriteCount; i++) 
        {
            spritesByLayer[this.level.sprites[i].layer][layerSpriteCounts[this.level.sprites[i].layer]] = i;
            layerSpriteCounts[this.level.sprites[i].layer]++;
        }
        this.lives = 3;
        this.dirMask = 0;
        this.keys = 0;
        //钥匙不足
        if(this.keys < 3)
        {
            //关闭出口
            this.level.setAttr(this.level.sprites[this.level.exitIndex].posX >> shiftX,
            this.level.sprites[this.level.exitIndex].posY >> shiftY,1);
        }
        //初始化相机
        this.cameraX = Math.min(Math.max(0, this.level.sprites[this.level.startIndex].posX - 88), (this.level.width << this.shiftX) - GameConstants.screenWidth);
        this.cameraY = Math.min(Math.max(0, this.level.sprites[this.level.startIndex].posY - 104), (this.level.height << this.shiftY) - GameConstants.screenHeight);
        this.cameraPos[0] = cameraX;
        this.cameraPos[1] = cameraY;
    }
    /**
     * Reads the map for a stage and prepares tile images and shift values. The old level is
     * dropped and a collection requested before the new one is read.
     */
    public void loadLevel(int index) 
    {
        if (this.level != null) 
        {
            this.level = null;
            System.gc();
        }
        // 载入地图资源部分
        this.level = new SceneReader(GameConstants.mapFileNames[index]);
        this.shiftX = 0;
        this.shiftY = 0;
        // Counts halvings down to 1, giving the base-2 logarithm rounded down: 16 gives 4 and 24
        // gives 4. Pixel-to-tile conversion by shift is exact only for power-of-two tile sizes.
        int widthLeft = this.level.tileWidth;
        while(widthLeft > 1)
        {
            widthLeft >>= 1;
            shiftX++;
        }
        int heightLeft = this.level.tileHeight;
        while(heightLeft > 1)
        {
            heightLeft >>= 1;
            shiftY++;
        }
        this.drawOrder = new int[this.level.layerCount];
        for (int layer = 0; layer < this.level.layerCount; ++layer) 
        {
            this.drawOrder[layer] = layer;
        }
        this.tileImages = new Image [this.level.tilesetCount][];
        for (int tileset = 0; tileset < this.level.tilesetCount; ++tileset) 
        {
            // Cuts each tileset image into tiles in row-major order: with 8 tiles per row and
            // 16-pixel tiles, tile 10 is column 2, row 1, drawn at offset (-32, -16) into its own
            // image.
            Image image = this.canvas.imageLoader.loadImage(this.level.tilesetNames[tileset]);
            int tilesX = image.getWidth() >> this.shiftX, 
            tilesY = image.getHeight() >> this.shiftY;
            this.tileImages[tileset] = new Image[tilesX * tilesY];
            for (int tile = 0; tile < tilesX * tilesY; ++tile) 
            {
                this.tileImages[tileset][tile] = Image.createImage(this.level.tileWidth,this.level.tileHeight);
                Graphics g = this.tileImages[tileset][tile].getGraphics();
                g.drawImage(image,-(tile%tilesX << shiftX),-(tile/tilesX << shiftY),Graphics.TOP | Graphics.LEFT);
            }
        }
        // The respawn point defaults to the start position until a checkpoint is reached.
        this.targetX = this.level.sprites[this.level.startIndex].posX;
        this.targetY = this.level.sprites[this.level.startIndex].posY;
    }
    /**
     * Returns a value from 0 to bound - 1; the remainder keeps the sign of nextInt, so abs folds
     * negatives into the same range. A bound of 0 throws ArithmeticException.
     */
    public int nextRandom(int bound)
    {
        return Math.abs(MainCanvas.random.nextInt() % bound);
    }
    /**
     * Draws the tiles of one layer that fall in the camera view. Columns and rows run from the
     * tile under the camera edge to the tile under the far edge inclusive, covering partly visible
     * tiles. With cameraX 37 and 16-pixel tiles, drawing starts at column 2 with drawOffsetX -5.
     */
    private void paintLayer(Graphics graphics, int layer) 
    {
        //计算起始绘制偏移
        this.drawOffsetX = -(this.cameraX & this.level.tileWidth - 1);
        for(int col = cameraX >> this.shiftX; col <= (this.cameraX + GameConstants.screenWidth) >> this.shiftX; ++col)
        {
            this.drawOffsetY = -(this.cameraY & this.level.tileHeight - 1);
            for (int row = cameraY >> this.shiftY; row <= (this.cameraY + GameConstants.screenHeight) >> this.shiftY; ++row) 
            {
                //不在图层边界,跳过绘制
                if(col < 0 || col >= this.level.layerWidths[layer] || row < 0 || row >= this.level.layerHeights[layer])
                {
                    drawOffsetY += this.level.tileHeight;
                    continue;
                }
                //绘制
                this.tileId = this.level.getTileAt(layer,col,row);
                // The value 0xFFFF marks an empty cell that draws nothing.
                if(this.tileId != (short)0xFFFF)
                {
                    graphics.setClip(this.drawOffsetX,this.drawOffsetY,this.level.tileWidth,this.level.tileHeight);
                    // The tile number is the low 10 bits and the tileset the bits 12 to 15; adding
                    // 0x10000 makes a negative short non-negative before the shift. For
                    // (short)0x301A this gives tileset 3 and tile 26.
                    if(((this.tileId & 0x3ff) == 26 || (this.tileId & 0x3ff) == 29) && MainCanvas.frameCount%4 != 0)
                    {
                        //滚动动画图块
                        graphics.drawImage(this.tileImages[(this.tileId + 0x10000 >> 12) & 15][this.tileId & 0x3ff],this.drawOffsetX - ((MainCanvas.frameCount%4) << 3),this.drawOffsetY,Graphics.TOP | Graphics.LEFT);
                        graphics.drawImage(this.tileImages[(this.tileId + 0x10000 >> 12) & 15][this.tileId & 0x3ff],this.drawOffsetX + this.level.tileWidth - ((MainCanvas.frameCount%4) << 3),this.drawOffsetY,Graphics.TOP | Graphics.LEFT);
                    } 
                else 
                {
                        //普通图块
                        graphics.drawImage(this.tileImages[(this.tileId + 0x10000 >> 12) & 15][this.tileId & 0x3ff],this.drawOffsetX,this.drawOffsetY,Graphics.TOP | Graphics.LEFT);
                    }
                }
                this.drawOffsetY += this.level.tileHeight;
            }
            this.drawOffsetX += this.level.tileWidth;
        }
    }
    /**
     * Only one direction is handled per frame, in the priority up, right, down, left. A key for a
     * different direction only turns the player, using the idle action at index direction + 8.
     * Holding the key on a later frame starts the move.
     */
    public void handleInput()
    {
        //上
        if((dirMask & 0x1) == 0x1)
        {
            // A new step is accepted only while idle (0) or attached (3); starting a move from
            // state 3 leaves the attached object.
            if(this.level.sprites[this.level.startIndex].state == 0 || this.level.sprites[this.level.startIndex].state == 3)
            {
                //不移动状态才可改变主角方向
                if(this.level.sprites[this.level.startIndex].direction == 0)
                {
                    // The target tile must not have attribute 1. The position test needs posY
                    // greater than one tile height, so the player must stand below row 0.
                    if(this.level.sprites[this.level.startIndex].posY > this.level.tileHeight && this.level.getAttr(this.level.sprites[this.level.startIndex].posX >> this.shiftX, (this.level.sprites[this.level.startIndex].posY >> this.shiftY)-1) != 1)
                    {
                        //可以移动
                        if((dirMask & 0x10) == 0x10)
                        {
                            // A double step also needs the second tile in range and not blocking;
                            // otherwise it falls back to a single step (state 1).
                            if(this.level.sprites[this.level.startIndex].posY > this.level.tileHeight << 1 && this.level.getAttr(this.level.sprites[this.level.startIndex].posX >> this.shiftX, (this.level.sprites[this.level.startIndex].posY >> this.shiftY)-2) != 1)
                            {
                                this.level.sprites[this.level.startIndex].state = 2;
                            }
                            else
                            {
                                this.level.sprites[this.level.startIndex].state = 1;
                            }
                        }
                        else
                        {
                            this.level.sprites[this.level.startIndex].state = 1;
                        }
                        // The moving action for a direction is actionNames[direction]; the idle
                        // action is at direction + 8.
                        this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction]);
                    }
                }
                else
                {
                    this.level.sprites[this.level.startIndex].direction = 0;
                    this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction + 8]);
                }
            }
        }
        else if((dirMask & 0x2) == 0x2)
        {
            if(this.level.sprites[this.level.startIndex].state == 0 || this.level.sprites[this.level.startIndex].state == 3)
            {
                if(this.level.sprites[this.level.startIndex].direction == 1)
                {
                    if(this.level.sprites[this.level.startIndex].posX < (this.level.width << this.shiftX) - this.level.tileWidth && this.level.getAttr((this.level.sprites[this.level.startIndex].posX >> this.shiftX) + 1, this.level.sprites[this.level.startIndex].posY >> this.shiftY) != 1)
                    {
                        //可以移动
                        if((dirMask & 0x10) == 0x10)
                        {
                            if(this.level.sprites[this.level.startIndex].posX < (this.level.width << this.shiftX) - (this.level.tileWidth << 1) && this.level.getAttr((this.level.sprites[this.level.startIndex].posX >> this.shiftX) + 2, this.level.sprites[this.level.startIndex].posY >> this.shiftY) != 1)
                            {
                                this.level.sprites[this.level.startIndex].state = 2;
                            }
                            else
                            {
                                this.level.sprites[this.level.startIndex].state = 1;
                            }
                        }
                        else
                        {
                            this.level.sprites[this.level.startIndex].state = 1;
                        }
                        this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction]);
                    }
                }
                else
                {
                    this.level.sprites[this.level.startIndex].direction = 1;
                    this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction + 8]);
                }
            }
        }
        else if((dirMask & 0x4) == 0x4) 
        {
            if(this.level.sprites[this.level.startIndex].state == 0 || this.level.sprites[this.level.startIndex].state == 3)
            {
                if(this.level.sprites[this.level.startIndex].direction == 2)
                {
                    if(this.level.sprites[this.level.startIndex].posY < (this.level.height << this.shiftY) - this.level.tileHeight && this.level.getAttr(this.level.sprites[this.level.startIndex].posX >> this.shiftX, (this.level.sprites[this.level.startIndex].posY >> this.shiftY) + 1) != 1)
                    {
                        //可以移动
                        if((dirMask & 0x10) == 0x10)
                        {
                            if(this.level.sprites[this.level.startIndex].posY < (this.level.height << this.shiftY) - (this.level.tileHeight << 1) && this.level.getAttr(this.level.sprites[this.level.startIndex].posX >> this.shiftX, (this.level.sprites[this.level.startIndex].posY >> this.shiftY) + 2) != 1)
                            {
                                this.level.sprites[this.level.startIndex].state = 2;
                            }
                            else
                            {
                                this.level.sprites[this.level.startIndex].state = 1;
                            }
                        }
                        else
                        {
                            this.level.sprites[this.level.startIndex].state = 1;
                        }
                        this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction]);
                    }
                }
                else
                {
                    this.level.sprites[this.level.startIndex].direction = 2;
                    this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction + 8]);
                }
            }
        }
        else if((dirMask & 0x8) == 0x8)
        {
            if(this.level.sprites[this.level.startIndex].state == 0 || this.level.sprites[this.level.startIndex].state == 3)
            {
                if(this.level.sprites[this.level.startIndex].direction == 3)
                {
                    if(this.level.sprites[this.level.startIndex].posX > this.level.tileWidth && this.level.getAttr((this.level.sprites[this.level.startIndex].posX >> this.shiftX) -1,this.level.sprites[this.level.startIndex].posY >> this.shiftY) != 1)
                    {
                        //可以移动
                        if((dirMask & 0x10) == 0x10)
                        {
                            if(this.level.sprites[this.level.startIndex].posX > this.level.tileWidth << 1 && this.level.getAttr((this.level.sprites[this.level.startIndex].posX >> this.shiftX) -2, this.level.sprites[this.level.startIndex].posY >> this.shiftY) != 1)
                            {
                                this.level.sprites[this.level.startIndex].state = 2;
                            }
                            else
                            {
                                this.level.sprites[this.level.startIndex].state = 1;
                            }
                        }
                        else
                        {
                            this.level.sprites[this.level.startIndex].state = 1;
                        }
                        this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction]);
                    }
                }
                else
                {
                    this.level.sprites[this.level.startIndex].direction = 3;
                    this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction + 8]);
                }
            }
        } 
        //移动
        if(this.level.sprites[this.level.startIndex].state == 1 || this.level.sprites[this.level.startIndex].state == 2)
        {
            // Movement continues only while the player's ticks count is below 3.
            if(this.level.sprites[this.level.startIndex].ticks < 3)
            {
                //移动动画
                this.level.sprites[this.level.startIndex].ticks++;
                // State 1 or 2 is the step multiplier. The player moves speed * state pixels per
                // frame while ticks is below 3, then returns to state 0 and the idle action.
                this.level.sprites[this.level.startIndex].frame = this.level.sprites[this.level.startIndex].ticks / this.level.sprites[this.level.startIndex].frameTicks;
                //更新位置
                switch(this.level.sprites[this.level.startIndex].direction)
                {
                    case 0: //上
                        this.level.sprites[this.level.startIndex].posY -= this.level.sprites[this.level.startIndex].speed * this.level.sprites[this.level.startIndex].state;
                        break;
                    case 1: //右
                        this.level.sprites[this.level.startIndex].posX += this.level.sprites[this.level.startIndex].speed * this.level.sprites[this.level.startIndex].state;
                        break;
                    case 2: //下
                        this.level.sprites[this.level.startIndex].posY += this.level.sprites[this.level.startIndex].speed * this.level.sprites[this.level.startIndex].state;
                        break;
                    case 3: //左
                        this.level.sprites[this.level.startIndex].posX -= this.level.sprites[this.level.startIndex].speed * this.level.sprites[this.level.startIndex].state;
                        break;
                    default:
                        break;
                }
            }
            else
            {
                //设置不移动状态
                this.level.sprites[this.level.startIndex].state = 0;
                this.level.sprites[this.level.startIndex].setAction(GameConstants.actionNames[this.level.sprites[this.level.startIndex].direction + 8]);
            }
        }
    }
    /**
     * Called after collisions in updatePlaying. An attached player takes its target's position; an
     * idle player is snapped to its tile centre. With 16-pixel tiles, posX 53 becomes (53 >> 4 <<
     * 4) + 8 = 56.
     */
    public void followTarget()
    {
        if(this.level.sprites[this.level.startIndex].state == 3)
        { 
            //附着在目标物体上
            this.level.sprites[this.level.startIndex].posX = this.level.sprites[this.targetIndex].posX;
            this.level.sprites[this.level.startIndex].posY = this.level.sprites[this.targetIndex].posY;
        }
        else if(this.level.sprites[this.level.startIndex].state == 0)
        {
            this.level.sprites[this.level.startIndex].posX = (this.level.sprites[this.level.startIndex].posX >> this.shiftX << this.shiftX) + (this.level.tileWidth >> 1);
            this.level.sprites[this.level.startIndex].posY = (this.level.sprites[this.level.startIndex].posY >> this.shiftY << this.shiftY) + (this.level.tileHeight >> 1);
        }
    }
    /**
     * The camera moves only when the player leaves a dead zone from cameraX + 58 to cameraX + 117
     * and from cameraY + 69 to cameraY + 138, and never past the map edges. With cameraX 0 and
     * posX 130 on a wide map, cameraX becomes 13.
     */
    public void updateCamera()
    {
        if(this.level.sprites[this.level.startIndex].posX > cameraX + 117 && cameraX < (this.level.width << shiftX) - GameConstants.screenWidth)
        {
            this.cameraX = Math.min((this.level.width << this.shiftX) - GameConstants.screenWidth,this.level.sprites[this.level.startIndex].posX-117);
        }
        else if(this.level.sprites[this.level.startIndex].posX < this.cameraX + 58 && this.cameraX > 0) 
        {
            this.cameraX = Math.max(0,this.level.sprites[this.level.startIndex].posX - 58);
        }
        if (this.level.sprites[this.level.startIndex].posY > this.cameraY + 138 && this.cameraY < (this.level.height << this.shiftY) - GameConstants.screenHeight) 
        {
            this.cameraY = Math.min((this.level.height << this.shiftY) - GameConstants.screenHeight, this.level.sprites[this.level.startIndex].posY - 138);
        } 
        else if (this.level.sprites[this.level.startIndex].posY < this.cameraY + 69 && this.cameraY > 0)
        {
            this.cameraY = Math.max(0, this.level.sprites[this.level.startIndex].posY - 69);
        }
        // Copied into cameraPos so paintPlaying culls sprites against the new camera position.
        this.cameraPos[0] = cameraX;
        this.cameraPos[1] = cameraY;
    }
    public void updateSprite(int index)
    {
        this.level.sprites[index].update();
    }
    /**
     * Runs the per-type animations and state changes that the sprites' own update does not handle,
     * over every sprite each frame during play and respawn.
     */
    public void updateSprites()
    {
        for(int idx = 0;idx < this.level.spriteCount;idx++)
        {
            switch(this.level.sprites[idx].type)
            {
                // Cycle of a type-3497 sprite: action 5 plays to its end, an attached player
                // overlapping it is dropped to state 0, the sprite hides and uses pathFlag as a
                // 30-frame countdown, then reappears with action 6 (state 2) and settles in state
                // 0 with action 4.
                case 3497:
                    //激活动画
                    if(this.level.sprites[idx].state == 1)
                    {
                        if(this.level.sprites[idx].frame < this.level.sprites[idx].frameCount - 1)
                        {
                            this.level.sprites[idx].ticks++;
                            this.level.sprites[idx].frame = this.level.sprites[idx].ticks / this.level.sprites[idx].frameTicks;
                        }
                        else
                        {
                            //碰撞检测
                            if(this.level.sprites[this.level.startIndex].state == 3 && collides(this.level.sprites[this.level.startIndex].getBounds(), this.level.sprites[idx].getBounds()) > 0)
                            {
                                this.level.sprites[this.level.startIndex].state = 0;
                            }
                            //消失，30帧后重新出现
                            this.level.sprites[idx].state = -1;
                            this.level.sprites[idx].setAction(GameConstants.actionNames[13]);
                            this.level.sprites[idx].pathFlag = 30;
                        }
                    }
                    else if(this.level.sprites[idx].state == -1)
                    {
                        if(this.level.sprites[idx].pathFlag > 0)
                        {
                            this.level.sprites[idx].pathFlag--;
                        }
                        else
                        {
                            this.level.sprites[idx].state = 2;
                            this.level.sprites[idx].setAction(GameConstants.actionNames[6]);
                        }
                    }
                    else if(this.level.sprites[idx].state == 2)
                    {
                        if(this.level.sprites[idx].frame < this.level.sprites[idx].frameCount - 1)
                        {
                            this.level.sprites[idx].ticks++;
                            this.level.sprites[idx].frame = this.level.sprites[idx].ticks / this.level.sprites[idx].frameTicks;
                        }
                        else
                        {
                            //待机动画
                            this.level.sprites[idx].state = 0;
                            this.level.sprites[idx].setAction(GameConstants.actionNames[4]);
                        }
                    }
                    break;
                // Looping animations: when the derived frame passes the last one, ticks restarts
                // at 0. With frameTicks 3 and frameCount 4, ticks 12 gives frame 4 and wraps to 0.
                case 1006:
                case 375: //钥匙
                case 1098: //+1生命
                case 1119:
                    //动画循环
                    this.level.sprites[idx].ticks++;
                    this.level.sprites[idx].frame = this.level.sprites[idx].ticks / this.level.sprites[idx].frameTicks;
                    //到达最大帧数（循环）
                    if(this.level.sprites[idx].frame >= this.level.sprites[idx].frameCount)
                    {
                        this.level.sprites[idx].ticks = 0;
                        this.level.sprites[idx].frame = this.level.sprites[idx].ticks / this.level.sprites[idx].frameTicks;
                    }
                    break;
                // An activated checkpoint loops its animation the same way; an inactive one stays
                // as it is.
                case 3317:
                    //激活后动画循环
                    if(this.level.sprites[idx].state == 1)
                    {
                        this.level.sprites[idx].ticks++;
                        this.level.sprites[idx].frame = this.level.sprites[idx].ticks / this.level.sprites[idx].frameTicks;
                        if(this.level.sprites[idx].frame >= this.level.sprites[idx].frameCount)
                        {
                            this.level.sprites[idx].ticks = 0;
                            this.level.sprites[idx].frame = this.level.sprites[idx].ticks / this.level.sprites[idx].frameTicks;
                        }
                    }
                    break;
                case 1106:
                    // State 1 set on contact advances to 2, then to 3 with action 6, over two
                    // frames.
                    if(this.level.sprites[idx].state == 1)
                    {
                        this.level.sprites[idx].state = 2;
                    }
                    else if(this.level.sprites[idx].state == 2)
                    {
                        this.level.sprites[idx].state = 3;
                        this.level.sprites[idx].setAction(GameConstants.actionNames[6]);
                    }
                    break;
                // With exactly 3 keys the exit clears its tile attribute, so the player can step
                // onto it, plays action 5 once, and then waits in state 2 with action 6, the state
                // updatePlaying needs to finish the stage.
                case 3525: //出口
                    if(this.keys == 3)
                    {
                        if(this.level.sprites[idx].state == 0)
                        {
                            //标记为可通行
                            this.level.setAttr(this.level.sprites[idx].posX >> this.shiftX,this.level.sprites[idx].posY >> this.shiftY,0);
                            //激活动画
                            this.level.sprites[idx].state = 1;
                            this.level.sprites[idx].setAction(GameConstants.actionNames[5]);
                        }
                        else if(this.level.sprites[idx].state == 1)
                        {
                            if(this.level.sprites[idx].frame < this.level.sprites[idx].frameCount - 1)
                            {
                                this.level.sprites[idx].ticks++;
                                this.level.sprites[idx].frame = this.level.sprites[idx].ticks / this.level.sprites[idx].frameTicks;
                            }
                            else
                            {
                                this.level.sprites[idx].state = 2;
                                this.level.sprites[idx].setAction(GameConstants.actionNames[6]);
                            }
                        }
                    }
                    break;
                // Every sprite that is not type 3715 or 5224 and whose centre lies inside this
                // sprite (collides returns 2) is moved to the first two entries of this sprite's
                // path, so it travels with it.
                case 3715: //移动平台
                    //移动物体
                    for(int other = 0;other < this.level.spriteCount;other++)
                    {
                        //带动其他物体
                        if(this.level.sprites[other].type != 3715 && this.level.sprites[other].type != 5224)
                        {
                            if(collides(this.level.sprites[idx].getBounds(), this.level.sprites[other].getBounds()) == 2)
                            {
                                this.level.sprites[other].posX = this.level.sprites[idx].path[0];
                                this.level.sprites[other].posY = this.level.sprites[idx].path[1];
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }    
    /**
     * Compares rectangles laid out as {x, y, width, height}. Returns 0 for no overlap or a null
     * argument, 1 when the areas overlap, and 2 when each centre also lies inside the other
     * rectangle. With a = {0,0,16,16} and b = {10,0,16,16}, the centres are 10 apart, which is
     * below 16, but a's centre 8 is outside b, so the result is 1; with b at x 4 the result is 2.
     */
    public byte collides(int []a,int []b)
    {
        if(a != null && b != null)
        {
            // Overlap test: the distance between centres must be strictly less than half the
            // summed sizes on both axes, so rectangles that only touch edges do not collide.
            if(Math.abs(a[0] + (a[2] >> 1) - b[0] - (b[2] >> 1)) < (a[2] + b[2]) >> 1 && Math.abs(a[1] + (a[3] >> 1) - b[1] - (b[3] >> 1)) < (a[3] + b[3]) >> 1)
            {
                if(a[0] + (a[2] >> 1) >= b[0] && a[0] + (a[2] >> 1) <= b[0] + b[2] && a[1] + (a[3] >> 1) >= b[1] && a[1] + (a[3] >> 1) <= b[1] + b[3] && b[0] + (b[2] >> 1) >= a[0] && b[0] + (b[2] >> 1) <= a[0] + a[2] && b[1] + (b[3] >> 1) >= a[1] && b[1] + (b[3] >> 1) <= a[1] + a[3])
                {
                    //中心点碰撞
                    return 2;
                }
                //区域碰撞
                return 1;
            }
            return 0;
        }
        return 0;
    }
    /**
     * Sorts each layer's sprite indices by posY, then posX, so sprites lower on the map are drawn
     * later and appear in front. It swaps in place with a quadratic pass over each layer every
     * frame, and only the first layerSpriteCounts entries are touched.
     */
    public void sortDrawOrder() {
        for (int layer = 0; layer < this.level.spriteLayerCount; layer++) 
        {
            for (int i = 0; i < this.layerSpriteCounts[layer] - 1; ++i) 
            {
                for (int j = i + 1; j < this.layerSpriteCounts[layer]; ++j)
                {
                    if (this.level.sprites[this.spritesByLayer[layer][i]].posY > this.level.sprites[this.spritesByLayer[layer][j]].posY || (this.level.sprites[this.spritesByLayer[layer][i]].posY == this.level.sprites[this.spritesByLayer[layer][j]].posY && this.level.sprites[this.spritesByLayer[layer][i]].posX > this.level.sprites[this.spritesByLayer[layer][j]].posX)) 
                {
                        int tmp = this.spritesByLayer[layer][i];
                        this.spritesByLayer[layer][i] = this.spritesByLayer[layer][j];
                        this.spritesByLayer[layer][j] = tmp;
                    }
                }
            }
        }
    }
}
