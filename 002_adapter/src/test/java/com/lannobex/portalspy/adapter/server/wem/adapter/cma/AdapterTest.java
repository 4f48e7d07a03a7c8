package com.lannobex.portalspy.adapter.server.wem.adapter.cma;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lannobex.portalspy.adapter.shared.static015.AssetInfo;
import com.vignette.as.client.javabean.ManagedObject;
import com.vignette.as.client.javabean.Project;

/**
 * The project tree of the content management adapter, over WEM objects held by the stand-in.
 */
public class AdapterTest {

    @Test
    public void projectTreeListsSubprojectsObjectsAndTheirReferences() throws Exception {
        Project root = new Project("p-root", "Marketing", null);
        Project news = new Project("p-news", "News", root);
        ManagedObject channel = new ManagedObject("mo-channel", "Channel", "Press");
        ManagedObject article = new ManagedObject("mo-article", "Content Instance", "Launch");
        channel.refer(article);
        article.refer(channel); // a cycle must not loop
        root.add(channel);
        news.add(article);

        List tree = new Adapter().getProjectInfo("p-root", true);

        // each object is expanded once in a tree: later occurrences come without children
        assertEquals("[News: [Launch: [Press: [Launch: []]]], Press: []]", describe(tree));
        // a project id is no managed object: getDependencyInfo falls back to the project
        assertEquals("[News: [], Press: []]", describe(new Adapter().getDependencyInfo("p-root", false)));
    }

    private static String describe(List children) {
        List<String> parts = new ArrayList<String>();
        for (Object o : children) {
            AssetInfo ai = (AssetInfo) o;
            parts.add(ai.getTitle() + ": " + describe(ai.getChildren()));
        }
        return parts.toString();
    }
}
