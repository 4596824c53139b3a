// Stand-in for Simple Voice Chat's plugin Event.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}
