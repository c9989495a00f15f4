/**
 * Stand-in for the renderer's animated or changing loc. It keeps what it is given and draws
 * nothing.
 */
final class LocEntity extends Renderable {

	int type;
	int rotation;
	int animationId;
	int locId;
	boolean randomFrame;
	int heightSw;
	int heightSe;
	int heightNe;
	int heightNw;

	public LocEntity(int type, int heightNw, boolean randomFrame, int animationId, int rotation, int check, int heightSw, int heightNe, int heightSe, int locId) {
		this.type = type;
		this.heightNw = heightNw;
		this.randomFrame = randomFrame;
		this.animationId = animationId;
		this.rotation = rotation;
		this.heightSw = heightSw;
		this.heightNe = heightNe;
		this.heightSe = heightSe;
		this.locId = locId;
	}
}
