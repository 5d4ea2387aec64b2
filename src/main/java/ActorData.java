/**
 * Plain holder, and the byte row and col limit positions to -128..127.
 */
public class ActorData {
	public int id;
	// 图层
	public byte layer;
	// 行列
	public byte row;
	public byte col;
	// 分数
	public int score;
	// 是否可见
	public boolean visible;
	// 等级
	public byte level;
	// 是否固体
	public boolean solid;
	// 生命值
	public int hp;
	// 速度
	public int speed;
}
