// Stand-in for Simple Voice Chat's VoicechatServerApi: the API of the running voice chat server.
package de.maxhenkel.voicechat.api;

public interface VoicechatServerApi extends VoicechatApi {
}
