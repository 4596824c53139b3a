// Stand-in for Forge's InterModEnqueueEvent: the event at which mods send inter-mod messages, posted on the mod bus by the host.
package net.minecraftforge.fml.event.lifecycle;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
}
