// Stand-in for the agent's mutable int.
package valvadex.lang.ref;

public class INT {
	public int value;
}
