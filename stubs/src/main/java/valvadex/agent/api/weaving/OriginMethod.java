// Stand-in for the agent's call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static Object call() {
		throw new IllegalStateException("OriginMethod.call() reached unwoven");
	}
}
