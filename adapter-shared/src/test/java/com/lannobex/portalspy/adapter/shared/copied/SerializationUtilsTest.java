package com.lannobex.portalspy.adapter.shared.copied;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.File;
import java.io.InvalidClassException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.Description;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.lannobex.portalspy.adapter.shared.static015.FileInfo;

public class SerializationUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The adapter writes its answer to a file, the client deserializes the bytes it receives. */
    @Test
    public void assetTreeWrittenByTheAdapterIsReadByTheClient() throws Exception {
        AssetInfo site = new AssetInfo();
        site.setUID("site-1");
        site.setTitle("Main site");
        AssetInfo page = new AssetInfo();
        page.setUID("page-7");
        page.setPrimaryFile(new FileInfo("/pages/home.jsp", 12L, 34L, false, 56L));
        site.addChild(page);

        File response = tmp.newFile("response.ser");
        SerializationUtils.serializeToFile(site, response);
        AssetInfo read = (AssetInfo) SerializationUtils.deserialize(Files.readAllBytes(response.toPath()));

        assertNotSame(site, read);
        assertEquals("Main site", read.getTitle());
        AssetInfo readPage = (AssetInfo) read.getChildren().get(0);
        assertEquals("page-7", readPage.getUID());
        assertEquals("/pages/home.jsp", readPage.getPrimaryFile().getPath());
        assertEquals(read, SerializationUtils.deserialize(SerializationUtils.serialize(site)));
    }

    /** What is read back holds the JDK's types and Siterise's own: a class of another library is refused. */
    @Test(expected = InvalidClassException.class)
    public void anotherLibrarysClassIsRefused() throws Exception {
        SerializationUtils.deserialize(SerializationUtils.serialize(Collections.singletonList(Description.EMPTY)));
    }
}
