/*
 * Shows the tracks of one artist, album or playlist as a five-column tile grid, chosen by the
 * "kind", "id", "name" and "coverId" intent extras. onCreate fills the header from the extras and
 * shows any tracks the shared OfficialMusicSource already holds. It then starts two independent
 * loads: loadDetail fetches header metadata, and applyDetail fills in only what is still missing.
 * loadTracks refreshes the source and redraws the grid through showTracks. Tapping a tile opens
 * PlayerActivity with the same kind, id and name plus that tile's index.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends Activity {

    private RecyclerView grid;
    private ImageView ivCover;
    private TextView coverLetter, tvTitle, tvSub, tvCount, tvEmpty;
    private TileAdapter adapter;
    private final OfficialMusicSource source = OfficialMusicSource.get();

    private String kind = "artist", name = "";
    /**
     * An empty coverId means no cover is known yet, which is the condition applyDetail checks
     * before loading one from the detail response.
     */
    private String itemId = "", coverId = "";

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_list);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        Intent in = getIntent();
        if (in != null) {
            kind = in.getStringExtra("kind");
            name = in.getStringExtra("name");
            itemId = in.getStringExtra("id");
            coverId = in.getStringExtra("coverId");
        }
        // getStringExtra returns null for an absent extra, so every field is re-defaulted here
        // even when the intent exists; later code calls equals and isEmpty on them without null
        // checks.
        if (kind == null) kind = "artist";
        if (name == null) name = "";
        // With no id, the display name becomes the lookup key, e.g. name "X" and no id sends guid
        // "X" to the detail and track requests.
        if (itemId == null || itemId.isEmpty()) itemId = name;
        if (coverId == null) coverId = "";

        tvTitle = findViewById(R.id.tvTitle);
        tvSub = findViewById(R.id.tvSub);
        tvCount = findViewById(R.id.tvCount);
        tvEmpty = findViewById(R.id.tvEmpty);
        ivCover = findViewById(R.id.ivCover);
        coverLetter = findViewById(R.id.coverLetter);

        tvTitle.setText(name.isEmpty() ? kindTitle() : name);
        tvSub.setText("加载中…");
        // substring(0, 1) cannot throw here because the empty name takes the note-symbol branch
        // first.
        coverLetter.setText(TextUtils.isEmpty(name) ? "♪" : name.substring(0, 1));

        if (!coverId.isEmpty()) {
            ImageLoader.load(OfficialApi.coverUrl(this, coverId, 320), ivCover, coverLetter);
        }

        grid = findViewById(R.id.grid);
        grid.setLayoutManager(new GridLayoutManager(this, 5));
        grid.setHasFixedSize(true);
        // The tile's index, not the adapter position, is passed on; showTracks sets it to the
        // track's position in the list returned by source.tracks.
        adapter = new TileAdapter(new ArrayList<>(), (t, pos) -> {
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("kind", kind);
            i.putExtra("id", itemId);
            i.putExtra("name", name);
            i.putExtra("index", t.index);
            startActivity(i);
        });
        grid.setAdapter(adapter);

        // Cached tracks appear at once; otherwise the empty view shows a loading text until
        // loadTracks answers.
        List<Track> local = source.tracks(kind, itemId, name);
        if (!local.isEmpty()) showTracks(local);
        else {
            tvEmpty.setText("加载中…");
            tvEmpty.setVisibility(View.VISIBLE);
        }
        // loadDetail's err callback is empty, so a failed detail request leaves the header with
        // its values from the extras.
        loadDetail();
        loadTracks();
    }

    private String kindTitle() {
        if ("album".equals(kind)) return "专辑";
        if ("playlist".equals(kind)) return "歌单";
        return "歌手";
    }

    private void loadDetail() {
        OfficialApi.run2(new OfficialApi.Res<JSONObject>() {
            @Override
            public void ok(JSONObject d) {
                applyDetail(d);
            }

            @Override
            public void err(int c, String m) {
            }
        }, () -> {
            if ("artist".equals(kind))
                return OfficialApi.data(OfficialApi.get(this, "/artist/detail", OfficialApi.params("guid", itemId)));
            if ("album".equals(kind))
                return OfficialApi.data(OfficialApi.get(this, "/album/detail", OfficialApi.params("guid", itemId)));
            // Any kind other than artist or album takes this playlist branch, which also sends
            // trackLimit=1.
            return OfficialApi.data(OfficialApi.get(this, "/playlist/detail", OfficialApi.params("guid", itemId, "trackLimit", "1")));
        });
    }

    private void applyDetail(JSONObject d) {
        if (d == null) return;
        String n = d.optString("name", "");
        // Detail values only fill gaps: a name or coverId passed in the intent is never replaced.
        if (!n.isEmpty() && name.isEmpty()) {
            name = n;
            tvTitle.setText(n);
        }
        String c = d.optString("coverId", "");
        if (!c.isEmpty() && coverId.isEmpty()) {
            coverId = c;
            ImageLoader.load(OfficialApi.coverUrl(this, c, 320), ivCover, coverLetter);
        }
        // Album example: artists A and B, releaseDate D, trackCount 12 give "A / B  ·  D  ·  12
        // 首"; artists always show both counts, even when they are zero.
        int tc = d.optInt("trackCount", 0);
        StringBuilder sb = new StringBuilder();
        if ("artist".equals(kind)) {
            sb.append(tc).append(" 首 · ").append(d.optInt("albumCount", 0)).append(" 张专辑");
        } else if ("album".equals(kind)) {
            JSONArray ars = d.optJSONArray("artists");
            if (ars != null) {
                for (int i = 0; i < ars.length(); i++) {
                    JSONObject a = ars.optJSONObject(i);
                    if (a == null) continue;
                    String an = a.optString("name", "");
                    if (an.isEmpty()) continue;
                    if (sb.length() > 0) sb.append(" / ");
                    sb.append(an);
                }
            }
            String rd = d.optString("releaseDate", "");
            if (!rd.isEmpty()) {
                if (sb.length() > 0) sb.append("  ·  ");
                sb.append(rd);
            }
            if (tc > 0) {
                if (sb.length() > 0) sb.append("  ·  ");
                sb.append(tc).append(" 首");
            }
        } else {
            if (tc > 0) sb.append(tc).append(" 首");
        }
        // An empty result, e.g. a playlist with trackCount 0, falls back to the kind title.
        tvSub.setText(sb.length() == 0 ? kindTitle() : sb.toString());
    }

    private void loadTracks() {
        source.loadKind(kind, itemId, (ok, code, msg) -> {
            if (!ok) {
                // An expired login (E_AUTH) always gets its own message. Other failures replace the empty text only
                // when nothing is shown, so cached tracks stay visible after a failed refresh.
                if (code == OfficialApi.E_AUTH) {
                    tvEmpty.setText("登录已失效，请重新登录");
                } else if (adapter.getItemCount() == 0) {
                    tvEmpty.setText("读取失败\n" + (msg == null ? "" : msg));
                }
                tvEmpty.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                // The failure text overwrites tvSub even when cached tracks are shown, and
                // applyDetail also sets tvSub, so whichever callback runs last decides the
                // subtitle.
                tvSub.setText("读取失败：" + (msg == null ? "未知错误" : msg));
                return;
            }
            // The callback carries no list, so the tracks are read back from the source with the
            // same kind, id and name.
            showTracks(source.tracks(kind, itemId, name));
        });
    }

    private void showTracks(List<Track> tracks) {
        List<TileAdapter.Tile> out = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            // Tracks without a cover get a null URL rather than one built from their coverId.
            out.add(new TileAdapter.Tile(t.title, t.displayArtist(), t.displayAlbum(), i,
                    t.hasCover ? OfficialApi.coverUrl(this, t.coverId, 320) : null, t.id));
        }
        adapter.submit(out);
        tvCount.setText(tracks.isEmpty() ? "" : (tracks.size() + " 首"));
        if (tracks.isEmpty()) {
            tvEmpty.setText(emptyText());
            tvEmpty.setVisibility(View.VISIBLE);
            grid.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            // Focus is posted because findViewHolderForAdapterPosition returns null until the grid
            // has laid out the new items; if it is still null, no tile is focused.
            grid.post(() -> {
                RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(0);
                if (h != null) h.itemView.requestFocus();
            });
        }
    }

    private String emptyText() {
        if ("playlist".equals(kind)) return "暂无内容\n该歌单里还没有歌曲";
        if ("album".equals(kind)) return "暂无内容\n这张专辑没有可播放的歌曲";
        return "暂无内容\n这位歌手没有可播放的歌曲";
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
