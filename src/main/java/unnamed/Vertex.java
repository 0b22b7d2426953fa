package unnamed;

// a point in fixed point, pixels << 10
public final class Vertex {
	/**
	 * 2.5 pixels is stored as 2560.
	 */
	public int x;
	public int y;
}
