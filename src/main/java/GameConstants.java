/**
 * 游戏常量类
 * 定义游戏中使用的静态常量和界面文本
 */
public final class GameConstants {

    /**
     * Kind codes are bytes. -1 marks no kind, 0 to 10 form one consecutive run, and 40 to 44 a
     * second run, so each run can be tested with a single range check.
     */
    public static final byte kindNone = -1;
    public static final byte kindGround = 0;
    public static final byte kindWall = 1;
    public static final byte kindWater = 2;
    public static final byte kindSpikes = 3;
    public static final byte kindLava = 4;
    public static final byte kindBridge = 5;
    public static final byte kindDoor = 6;
    public static final byte kindLadder = 7;
    public static final byte kindSwitch = 8;
    public static final byte kindTrap = 9;
    public static final byte kindPortal = 10;
    /**
     * Values 11 to 39 are not assigned here. The second group starts at 40 and runs consecutively
     * to 44, so a new code placed between the groups does not collide with either.
     */
    public static final byte kindItem = 40;
    public static final byte kindChest = 41;
    public static final byte kindKey = 42;
    public static final byte kindCoin = 43;
    public static final byte kindScroll = 44;

    /**
     * Each stepN constant holds the value N. They are not declared in numeric order: step3, step5
     * and step0 follow step10.
     */
    public static final int step2 = 2;
    public static final int step4 = 4;
    public static final int step6 = 6;
    public static final int step8 = 8;
    public static final int step10 = 10;
    public static final int step3 = 3;
    public static final int step5 = 5;
    public static final int step0 = 0;

    // ========== 游戏Logo图片 ==========
    /** Logo图片资源名称数组 */
    public static final String[] logoNames = {
        "Logo3",
        "Logo2",
        "Logo1",
    };

    // ========== 菜单文本和选项 ==========
    /** 菜单选项文本数组 */
    public static final String[] menuLabels = {
        "新 游 戏",
        " 帮  助 ",
        "音 效    ",
        " 关  于 ",
        " 退  出 ",
        "开",
        "关",
        "确定",
        "返回",
        "修改",
        "退出",
        "停止滚动",
        "继续滚动",
    };

    // ========== 关卡名称 ==========
    /** 六个游戏关卡的名称数组，从第一关到第六关 */
    public static final String[] stageNames = {
        "第 一 关",
        "第 二 关",
        "第 三 关",
        "第 四 关",
        "第 五 关",
        "第 六 关",
    };

    // ========== 界面文本和提示信息 ==========
    /** 退出游戏对话框提示信息 */
    public static final String[] quitMessages = {
        "要退出游戏吗？",
        "结束当前游戏？",
    };

    /** 感谢信息文本 */
    public static final String[] creditLabels = {
        "感谢使用",
        "示例产品",
    };

    /** storyLines 的行数 */
    public static final int storyLineCount = 18;

    /** 游戏故事背景和操作说明文本 */
    public static final String[] storyLines = {
        "[故事背景]",
        "由于不明原因，",
        "无人星际太空站",
        "上的机器人集体",
        "暴走。唯一没有",
        "受到影响的导游",
        "机器人决定一边",
        "调查原因一边逃",
        "离无人太空站。",
        "",
        "[操作说明]",
        "左功能键：菜单",
        "右功能键  返回",
        "5键：   大跳跃",
        "左键/4键  向左",
        "右键/6键  向右",
        "上键/2键  向上",
        "下键/8键  向下",
    };

    /**
     * Equals the number of entries in both stageNames and mapFileNames (six each), so any index
     * from 0 to stageCount - 1 is valid in either array.
     */
    public static final int stageCount = 6;

    /** 发行商和制作商信息文本 */
    public static final String[] publisherLines = {
        "[发行商]",
        "",
        "",
        "[制作商]",
        "示例软件",
        "开发组",
    };

    /** 地图资源名称数组 */
    public static final String[] mapFileNames = {
        "map01",
        "map02",
        "map03",
        "map04",
        "map05",
        "map06",
    };

    /** 类型键值数组，与typeNames数组一一对应 */
    public static final short[] typeKeys = {
        5327, 375, 1006, 1098, 1104, 1106, 1119, 3317, 3497, 3525, 3715, 5224, 5073, 5621, 6852, 9127, 9136, 9317, 9625,
    };

    /** 类型名称数组，与typeKeys数组一一对应，也是动画资源文件名 */
    public static final String[] typeNames = {
        "PathSymbol", "Gem", "Torch", "Life", "gold", "Bone", "DiCi", "SavePoint", "Dis_Road", "EndPoint",
        "Teleport", "StartPoint", "Enemy_Head", "Enemy_Body", "Enemy_Guihuo", "MoveRoad_Stone", "Enemy_JiangShi",
        "MoveRoad_Chump", "Enemy_DiaoSiGui",
    };

    /** 动作名称数组，描述角色的移动方向和状态 */
    public static final String[] actionNames = {
        "up", "right", "down", "left", "stay", "stay1", "stay2", "die", "stayup", "stayright", "staydown",
        "stayleft", "stay3", "none",
    };

    /**
     * Fixed screen size of 176 across and 208 down, a portrait layout 32 taller than wide.
     */
    public static final int screenWidth = 176;
    public static final int screenHeight = 208;
    public static final int buttonCount = 3;
    public static final int lineGap = 2;
    public static final int borderWidth = 1;
    /**
     * rowCount is 6 and columnCount is 5. pageSize also holds 6, the same value as rowCount.
     */
    public static final int rowCount = 6;
    public static final int columnCount = 5;
    public static final int pageSize = 6;
    /**
     * maxPercent and speedPercent are bytes, so any value put here must stay within -128 to 127.
     * At 5 out of 100, speedPercent is one twentieth of maxPercent.
     */
    public static final byte maxPercent = 100;
    public static final byte speedPercent = 5;
    /**
     * The smallest value here is 1, which is also the floor MapData applies when it halves action
     * speeds, though that code writes the literal 1 rather than this constant.
     */
    public static final int minValue = 1;
}
