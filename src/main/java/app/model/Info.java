package app.model;

/**
 * Plain holder for one information item; every field stays null until set.
 */
public final class Info {
	/** 信息项Key */
	public String key;
	/** 信息项值 */
	public String value;
	/** 类型 */
	public String type;
	/** 描述 */
	public String description;
}
