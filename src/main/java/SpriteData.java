/**
 * Plain mutable holder for one sprite, with no validation.
 */
public class SpriteData {
	// 角色类型
	public byte kind;
	// 动作执行标志
	public byte flags;
	// 方向
	public byte direction;
	// 格内步数
	public int step;
	// 是否活着
	public boolean active;
	// 状态
	public byte state;
	// 横坐标
	public int x;
	// 纵坐标
	public int y;
}
