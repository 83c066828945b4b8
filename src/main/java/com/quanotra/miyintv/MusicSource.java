/*
 * Declares the catalogue calls music is read through: artist, album and playlist groups, the
 * tracks in one group, recent tracks and all tracks. get() hands back the OfficialMusicSource
 * instance.
 */
package com.quanotra.miyintv;

import java.util.List;

/**
 * 音乐数据源抽象。
 */
public interface MusicSource {

    /** 数据分组：歌手/专辑/歌单。 */
    class Group {
        public final String kind;
        public final String id;
        public final String title;   // 显示名
        public final String sub;     // 副标题
        public final String coverId; // 封面关联 id

        public Group(String kind, String id, String title, String sub) {
            // Without a cover id, coverId becomes an empty string and hasCover returns false.
            this(kind, id, title, sub, "");
        }

        public Group(String kind, String id, String title, String sub, String coverId) {
            this.kind = kind;
            this.id = id;
            this.title = title;
            this.sub = sub;
            // A null cover id is stored as an empty string, so coverId is never null.
            this.coverId = coverId == null ? "" : coverId;
        }

        /** 是否有封面 id。 */
        public boolean hasCover() {
            return coverId != null && !coverId.isEmpty();
        }
    }

    /** 歌手列表。 */
    List<Group> artists();

    /** 专辑列表。 */
    List<Group> albums();

    /** 歌单列表。 */
    List<Group> playlists();

    /**
     * 某个分组下的歌曲。
     * @param kind  分组类型
     * @param id    分组 id
     */
    List<Track> tracks(String kind, String id);

    /** 最近的歌曲。 */
    List<Track> recent();

    /** 全部歌曲。 */
    List<Track> allSongs();

    /** 当前使用的数据源实例（官方 API）。 */
    static MusicSource get() {
        return OfficialMusicSource.get();
    }
}
