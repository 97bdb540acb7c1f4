package kd.scm.src.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.FormHost;
import kd.bos.stub.SeedLoader;
import kd.bos.stub.Store;

class ListJobsTest {

    @BeforeEach
    void seed() throws Exception {
        Store.clear();
        SeedLoader.load(Path.of("../example/data/list.json"));
    }

    @Test
    void supplierAnalyListAddsTheConfiguredFilterOfItsForm() {
        assertEquals(List.of("list src_supplieranaly: [1, 3]"),
                FormHost.openList("src_supplieranaly", new Object[0], null, null, new SrcSupplierAnalyList()).record());
        assertEquals(List.of("list src_supplieranaly2: [1, 2]"),
                FormHost.openList("src_supplieranaly2", new Object[0], null, null, new SrcSupplierAnalyList()).record());
    }
}
