/* Stand-in for Forge's Event (not the real class): the base of posted events. */
package net.minecraftforge.eventbus.api;

public class Event {
}
