/**
 * Plain holder for the player: its position, step, facing and motion.
 */
public class ActorData {
	public int id;
	// 图层
	public byte layer;
	// 行列
	public byte row;
	public byte col;
	// 格内步数
	public int step;
	// 是否可见
	public boolean visible;
	// 等级
	public byte level;
	// 是否固体
	public boolean solid;
	// 横坐标
	public int x;
	// 纵坐标
	public int y;
}
