// Stand-in for the agent's mark of a class to merge into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
