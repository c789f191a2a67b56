package com.lanvaro;

import android.os.Environment;
import android.text.style.ForegroundColorSpan;

import com.lanvaro.activity.LhbPlayerActivity;
import com.lanvaro.activity.PersonInfoActivity_new;
import com.lanvaro.activity.TopRadioActivity;

/**
 * 全局常量：本地目录、图标表、表情表和评论颜色。
 */
public class LhbConstant {

	/** 本地文件根目录，子目录如 Temp/、Buff/、Download/ 直接拼在后面 */
	public static final String BASE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/Lanvaro/";

	/** 缓存图片文件名约定的后缀 */
	public static final String TEMP_IMAGE_SUFFIX = ".tmp";

	/** 新建频道还没有服务器分配的频道号 */
	public static final String NEWEDITCHANNEL_RADIOID = "0";

	/** 直播频道图片轮换的间隔(毫秒) */
	public static final long MV_PLAYTIME_INTERVAL = 5000;

	/** 豆瓣应用的 key 和 secret 不在代码里 */
	public static final String DOUBAN_API_KEY = "DOUBAN_API_KEY_PLACEHOLDER";
	public static final String DOUBAN_SECRET = "DOUBAN_SECRET_PLACEHOLDER";

	/** 首页模块的跳转目标，下标即服务器的 Target；8 到 12 是固定页面 */
	public static final Class<?>[] ACTIVITY = { TopRadioActivity.class,
			PersonInfoActivity_new.class, LhbPlayerActivity.class };

	/** 服务器 Icon1/Icon2 从 1 开始编号 */
	public static final int[] COLOR_ICONS = { R.drawable.color_icon01,
			R.drawable.color_icon02, R.drawable.color_icon03,
			R.drawable.color_icon04, R.drawable.color_icon05,
			R.drawable.color_icon06 };

	public static final int[] INDEX_ICONS = { R.drawable.index_icon01,
			R.drawable.index_icon02, R.drawable.index_icon03,
			R.drawable.index_icon04, R.drawable.index_icon05,
			R.drawable.index_icon06 };

	public static final int[] TASK_UNFINISHED = {
			R.drawable.task_unfinished01, R.drawable.task_unfinished02,
			R.drawable.task_unfinished03, R.drawable.task_unfinished04,
			R.drawable.task_unfinished05, R.drawable.task_unfinished06 };

	public static final int[] TASK_FINISHED = { R.drawable.task_finished01,
			R.drawable.task_finished02, R.drawable.task_finished03,
			R.drawable.task_finished04, R.drawable.task_finished05,
			R.drawable.task_finished06 };

	/** 表情文字与图片一一对应，顺序相同 */
	public static final String[] EMOTION_TEXT = { "[微笑]", "[大笑]", "[害羞]",
			"[流泪]", "[生气]", "[惊讶]", "[调皮]", "[可爱]", "[鼓掌]", "[再见]",
			"[爱心]", "[赞]", "[玫瑰]", "[礼物]" };

	public static final int[] EMOTION_RES = { R.drawable.face01,
			R.drawable.face02, R.drawable.face03, R.drawable.face04,
			R.drawable.face05, R.drawable.face06, R.drawable.face07,
			R.drawable.face08, R.drawable.face09, R.drawable.face10,
			R.drawable.face11, R.drawable.face12, R.drawable.flower,
			R.drawable.gift_box };

	/** 直播麦克风音量 0 到 9 */
	public static final int[] MIC_VOLUME = { R.drawable.mic_volume0,
			R.drawable.mic_volume1, R.drawable.mic_volume2,
			R.drawable.mic_volume3, R.drawable.mic_volume4,
			R.drawable.mic_volume5, R.drawable.mic_volume6,
			R.drawable.mic_volume7, R.drawable.mic_volume8,
			R.drawable.mic_volume9 };

	/** 录音音量 0 到 5 */
	public static final int[] VOLUME = { R.drawable.volume0,
			R.drawable.volume1, R.drawable.volume2, R.drawable.volume3,
			R.drawable.volume4, R.drawable.volume5 };

	/** 优邻列表的图标，与 youlin_list_item_title 同序 */
	public static final int[] YOULIN_ICON = { R.drawable.youlin_icon01,
			R.drawable.youlin_icon02, R.drawable.youlin_icon03,
			R.drawable.youlin_icon04, R.drawable.youlin_icon05,
			R.drawable.youlin_icon06 };

	/**
	 * 人脉分类的图标和关系类型，与 friend_list_item_title 同序。类型是 SimpleFriendListActivity
	 * 的 type，与其它入口同一套编号（5 粉丝、8 赞过我的人；有邻的 1、3、13、14、15 另有所指）。
	 */
	public static final int[] DRAWABLE_FRIEND = { R.drawable.friend_icon01,
			R.drawable.friend_icon02, R.drawable.friend_icon03,
			R.drawable.friend_icon04, R.drawable.friend_icon05,
			R.drawable.friend_icon06, R.drawable.friend_icon07,
			R.drawable.friend_icon08, R.drawable.friend_icon09 };

	public static final int[] FRIEND_TYPE = { 2, 16, 5, 19, 20, 9, 10, 8, 12 };

	/** 评论颜色：VIP 棕色，普通蓝色，礼物和系统橙色 */
	public static final ForegroundColorSpan BROWN_SPAN = new ForegroundColorSpan(0xFF996633);
	public static final ForegroundColorSpan BLUE_SPAN = new ForegroundColorSpan(0xFF3366CC);
	public static final ForegroundColorSpan LBLUE_SPAN = new ForegroundColorSpan(0xFF3399FF);
	public static final ForegroundColorSpan ORANGE_SPAN = new ForegroundColorSpan(0xFFFF6600);
}
