package com.lannobex.portalspy.adapter.shared.static015;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ObjTypeComparatorTest {

    @Test
    public void assetTypesSortInTransferOrderThenUnknownByName() {
        List<String> types = new ArrayList<String>(Arrays.asList("Zeta", "Themes", "Alpha", "Pages", "Sites"));
        Collections.sort(types, new ObjTypeComparator());
        assertEquals(Arrays.asList("Sites", "Pages", "Themes", "Alpha", "Zeta"), types);
    }
}
