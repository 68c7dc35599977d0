package indi.etern.musichud.beans.music;

/// A track a player queued. The id tells apart two queueings of the same track.
public record QueueItem(long id, Traceable<MusicDetail> musicDetail) {
}
