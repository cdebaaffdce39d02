/*
 * Message codes grouped by task. Each code ORs a task ID, which occupies bit 16 and up, with a
 * per-task index in the low 16 bits. So code >> 16 gives the task (0 for PM, 1 for SH, 2 for DP)
 * and code & 0xFFFF gives the index. For example, MSG_DP_CAL_LOCUS is 0x20000 | 0x0003 = 0x20003.
 */
package com.pd.golfapp.jni;

public class LocusModuleMessage {
	/**
	 * The PM task ID is 0, so PM codes equal their bare indices 0 through 4.
	 */
	public static final int TASK_ID_PM = 0x0000;
	public static final int MSG_PM_INIT = (TASK_ID_PM | 0x0000);
	public static final int MSG_PM_DESTROY = (TASK_ID_PM | 0x0001);
	public static final int MSG_PM_IS_INIT = (TASK_ID_PM | 0x0002);
	public static final int MSG_PM_VER_ENQ = (TASK_ID_PM | 0x0003);
	public static final int MSG_PM_CHANGE_INIT_INFO = (TASK_ID_PM | 0x0004);
	
	/**
	 * The SH task ID 0x10000 sets only bit 16, so SH codes run from 0x10000 to 0x10004.
	 */
	public static final int TASK_ID_SH = 0x10000;
	public static final int MSG_SH_PARSE_DAT = (TASK_ID_SH | 0x0000);
	public static final int MSG_SH_IS_RDY = (TASK_ID_SH | 0x0001);
	public static final int MSG_SH_IS_START = (TASK_ID_SH | 0x0002);
	public static final int MSG_SH_IS_END = (TASK_ID_SH | 0x0003);
	public static final int MSG_SH_RST = (TASK_ID_SH | 0x0004);
	
	/**
	 * The DP task ID is 0x20000. Its indices run without gaps from 0x00 to 0x20, giving codes
	 * 0x20000 through 0x20020. A new DP code needs the next free index, 0x21, because reusing an
	 * index would make it equal an existing code.
	 */
	public static final int TASK_ID_DP = 0x20000;
	public static final int MSG_DP_ST_IS_RDY = (TASK_ID_DP | 0x0000);
	public static final int MSG_DP_ST_IS_START = (TASK_ID_DP | 0x0001);
	public static final int MSG_DP_ST_IS_END = (TASK_ID_DP | 0x0002);
	public static final int MSG_DP_CAL_LOCUS = (TASK_ID_DP | 0x0003);
	public static final int MSG_DP_DRAW_LOCUS = (TASK_ID_DP | 0x0004);
	public static final int MSG_DP_RST = (TASK_ID_DP | 0x0005);
	public static final int MSG_DP_IS_VALID_SWING = (TASK_ID_DP | 0x0006);
	public static final int MSG_DP_GET_CLUB_HEAD_SPEED = (TASK_ID_DP | 0x0007);
	public static final int MSG_DP_GET_UP_SWING_SPEED = (TASK_ID_DP | 0x0008);
	public static final int MSG_DP_GET_UP_SWING_TIME = (TASK_ID_DP | 0x0009);
	public static final int MSG_DP_GET_DW_SWING_SPEED = (TASK_ID_DP | 0x000A);
	public static final int MSG_DP_GET_DW_SWING_TIME = (TASK_ID_DP | 0x000B);
	public static final int MSG_DP_GET_FACE_ANGLE = (TASK_ID_DP | 0x000C);
	public static final int MSG_DP_GET_LOFT_ANGLE = (TASK_ID_DP | 0x000D);
	public static final int MSG_DP_GET_BALL_SPEED = (TASK_ID_DP | 0x000E);
	public static final int MSG_DP_GET_BALL_DISTANCE = (TASK_ID_DP | 0x000F);
	public static final int MSG_DP_GET_BALL_ANGLE = (TASK_ID_DP | 0x0010);
	public static final int MSG_DP_GET_CONSISTENCY = (TASK_ID_DP | 0x0011);
	public static final int MSG_DP_IS_SEN_CALIBED = (TASK_ID_DP | 0x0012);
	public static final int MSG_DP_PUT_SWING_1 = (TASK_ID_DP | 0x0013);
	public static final int MSG_DP_PUT_SWING_2 = (TASK_ID_DP | 0x0014);
	public static final int MSG_DP_GET_SWING_1_NUM = (TASK_ID_DP | 0x0015);
	public static final int MSG_DP_GET_SWING_2_NUM = (TASK_ID_DP | 0x0016);
	public static final int MSG_DP_CAL_CONSISTENCY = (TASK_ID_DP | 0x0017);
	public static final int MSG_DP_GET_IMPACT_FORCE = (TASK_ID_DP | 0x0018);
	public static final int MSG_DP_SHOW_ACC_CAL_DAT_IN_DMSG = (TASK_ID_DP | 0x0019);
	public static final int MSG_DP_IS_SOUTHPAW = (TASK_ID_DP | 0x001A);
	public static final int MSG_DP_GET_LOCUS_ANGLE_N_SPEED_INFO = (TASK_ID_DP | 0x001B);
	public static final int MSG_DP_GET_SWING_DIRECTION_MARKER = (TASK_ID_DP | 0x001C);
	public static final int MSG_DP_GET_HOLD_AT_TOP_TIME = (TASK_ID_DP | 0x001D);
	public static final int MSG_DP_PATH_DIRECTION = (TASK_ID_DP | 0x001E);
	public static final int MSG_DP_GET_FRONT_LOCUS_ANGLE = (TASK_ID_DP | 0x001F);
	/**
	 * At index 0x20, this is the highest DP code defined.
	 */
	public static final int MSG_DP_GET_STEADY_TIME = (TASK_ID_DP | 0x0020);
}
