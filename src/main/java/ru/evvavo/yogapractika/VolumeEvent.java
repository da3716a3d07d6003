/*
 * Carries the voice and music volume levels together as one EventBus event.
 */
package ru.evvavo.yogapractika;

public class VolumeEvent {
    public int voiceVolume;
    public int musicVolume;

    public VolumeEvent(int voiceVolume, int musicVolume) {
        this.voiceVolume = voiceVolume;
        this.musicVolume = musicVolume;
    }
}
