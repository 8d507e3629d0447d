import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * MIDI播放器类
 * 负责播放游戏中的MIDI音乐
 * 基于Java ME的MIDI播放功能实现
 */
public final class MidiPlayer implements PlayerListener {
    
    // ========== 播放器核心组件 ==========
    /** Java ME媒体播放器实例，负责MIDI音频解码和播放 */
    Player player;
    
    /** MIDI音频文件输入流，从游戏资源文件中读取 */
    InputStream midiStream;
    
    /** 循环播放标志，true表示播放到末尾后自动重新开始 */
    boolean looping;
    
    /** 播放状态标志，防止重复启动播放 */
    static boolean playing = false;

    /**
     * MIDI播放器构造函数
     * 根据指定的MIDI文件ID创建播放器实例
     * @param midiId MIDI文件ID，对应/sound/目录下的文件名
     */
    public MidiPlayer(int midiId) {
        // 构建MIDI文件的完整路径：/sound/文件ID.mid
        this.midiStream = getClass().getResourceAsStream("/sound/" + midiId + ".mid");
  
        // If creation fails, player stays null. The catch blocks in the other methods then absorb
        // the NullPointerException, so those calls do nothing.
        try {
            // 使用Manager创建MIDI播放器
            this.player = Manager.createPlayer(midiStream, "audio/midi");
            // 注册事件监听器，以便响应播放完成等事件
            this.player.addPlayerListener(this);
        } catch (Exception ignored) {
            // 创建失败时忽略异常
        }
    }

    /**
     * 播放器状态变化回调方法
     * 当播放状态改变时（如播放完成、出错等）会被调用
     * 用于实现循环播放功能
     * 
     * @param player 播放器对象
     * @param event 事件类型
     * @param eventData 事件数据
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // 事件类型为PlayerListener中的常量，按引用比较
        if (event == PlayerListener.END_OF_MEDIA) {
            // 播放完成时的处理
            rewind();  // 重置播放位置到开始
            // rewind() has already cleared playing. Without that, the guard in startPlayback would
            // return at once and looping would stop after one pass.
            if (looping) {
                // 如果启用了循环播放，重新开始播放
                startPlayback(looping);
            }
        }
        
        // Clearing playing after an error lets a later startPlayback call try again.
        if (event == PlayerListener.ERROR) {
            // 播放出错时的处理
            rewind();  // 重置播放状态
        }
    }

    /**
     * 开始播放MIDI音乐
     * @param loop true表示循环播放，false表示播放一次后停止
     */
    public void startPlayback(boolean loop) {
        // 防止重复启动播放
        if (playing) {
            // playing is static, so the guard is shared by every MidiPlayer. While any instance is
            // playing, a call on another instance is ignored.
            return;  // 如果已经在播放，直接返回
        }
        
        // The flag is set before start(), and cleared again if start() throws.
        playing = true;  // 标记为正在播放
        try {
            player.start();      // 启动播放器
            // This is only reached when start() returns normally. A failed start keeps the
            // previous looping value.
            this.looping = loop; // 记录循环播放设置
        } catch (Exception ignored) {
            // 播放启动失败时忽略异常
            playing = false;
        }
    }

    /**
     * 停止MIDI播放
     * 停止播放并重置播放状态
     */
    public void stopPlayback() {
        try {
            // stop() leaves the media time in place, so a later start resumes from there unless
            // rewind runs first.
            player.stop();  // 停止播放器
        } catch (Exception ignored) {
            // 停止操作失败时忽略异常
        }
        playing = false;  // 标记为停止播放
    }

    /**
     * 重置播放位置到开始
     * 将播放位置重置到MIDI文件的起始点
     */
    public void rewind() {
        playing = false;  // 首先标记为停止状态
        try {
            player.setMediaTime(0);  // 设置播放时间为0（文件开始）
        } catch (Exception ignored) {
            // 重置操作失败时忽略异常
        }
    }
}
