package lormezo.feng.gao;

/**
 * The command whose reply UIHandler is waiting for: a plain line, a tab completion, a clear or a
 * history recall.
 */
public enum ECommands {
	ECmd_Normal,
	ECmd_Tab,
	ECmd_Clear,
	ECmd_Arrow_Up,
	ECmd_Arrow_Dn
}
