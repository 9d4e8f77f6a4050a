package com.garvario.hakim2016;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	@Test
	public void readsTheTagsOfABundledAsset() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio82775/playlist_513425_499528_82775/patience.ogg");
		// the host's part: Robolectric's retriever gives the tags registered for a source
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Patience");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Hakim");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Lessons");
		Metadata[] loaded = new Metadata[1];

		MetadataLoader loader = new MetadataLoader(metadata -> loaded[0] = metadata);
		loader.onPostExecute(loader.doInBackground(new Object[] { asset }));

		assertEquals("Patience", loaded[0].getTitle());
		assertEquals("Hakim", loaded[0].getArtist());
		assertEquals("Morning Lessons", loaded[0].getAlbum());
		assertEquals("", loaded[0].getYear());
		asset.close();
	}

	@Test
	public void readsTheStatusOfTheStreamsServerAndEmptyWhenItIsDown() throws Exception {
		StubServer server = StubServer.start(StubServer.PORT, Paths.get("stubs/server/files"));
		StreamInfo info;
		try {
			info = new ItemInfoTask(null).doInBackground("http://127.0.0.1:8765/stream");
		} finally {
			server.stop();
		}
		assertEquals(1, info.getStatus());
		assertEquals(64, info.getBitrate());
		assertEquals(32, info.getMaxListeners());
		assertEquals("Hakim Radio", info.getSongTitle());

		assertSame(StreamInfo.empty(), new ItemInfoTask(null).doInBackground("http://127.0.0.1:8765/stream"));
	}
}
