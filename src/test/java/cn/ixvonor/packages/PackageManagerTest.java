package cn.ixvonor.packages;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 不需要仓库服务的作业：仓库列表、配置、工程。 */
public class PackageManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PackageManager pm;

    @Before
    public void open() throws Exception {
        pm = new PackageManager(tmp.getRoot() + "/install", tmp.getRoot() + "/cache");
    }

    @After
    public void close() {
        pm.close();
    }

    @Test
    public void repositoriesAreAddedListedAndRemoved() {
        assertEquals(PMErrorCode.OK, pm.addRepository("http://127.0.0.1:1/", "main"));
        assertEquals(PMErrorCode.OK, pm.addRepository("http://127.0.0.1:2", null));
        assertEquals(PMErrorCode.REQUEST_INVALID, pm.addRepository("", "empty"));
        assertEquals(PMErrorCode.REQUEST_INVALID, pm.addRepository("http://127.0.0.1:1/", "other"));
        assertEquals(PMErrorCode.REQUEST_INVALID, pm.addRepository("http://127.0.0.1:3", "main"));
        RepoInfo[] repos = pm.getRepositories();
        assertEquals(2, repos.length);
        assertEquals("main", repos[0].alias);
        assertEquals("", repos[1].alias);
        assertEquals(PMErrorCode.OK, pm.removeRepository("http://127.0.0.1:1/"));
        assertEquals(PMErrorCode.REQUEST_INVALID, pm.removeRepository("http://127.0.0.1:1/"));
        assertEquals("http://127.0.0.1:2", pm.getRepositories()[0].url);
    }

    @Test
    public void clientConfigHoldsBothPrefixes() {
        PMClientConfig config = pm.getClientConfig();
        assertEquals(tmp.getRoot() + "/install", config.installPrefix);
        assertEquals(tmp.getRoot() + "/cache", config.cachePrefix);
        assertTrue(new File(config.cachePrefix).isDirectory());
    }

    @Test
    public void newProjectWritesProjectFileOnce() throws Exception {
        File dir = new File(tmp.getRoot(), "demo");
        assertEquals(PMErrorCode.OK, pm.newProject(dir.getPath(), "jvm", null));
        PackageMetadata meta = new Gson().fromJson(Files.readString(dir.toPath().resolve("tiepm.json")), PackageMetadata.class);
        assertEquals("jvm/demo/0.1.0/src", meta.platform + "/" + meta.name + "/" + meta.version + "/" + meta.srcDir);
        assertTrue(new File(dir, "src").isDirectory());
        assertEquals(PMErrorCode.PROJECT_CONFIG_ERR, pm.newProject(dir.getPath(), "jvm", "other"));
    }

    @Test
    public void initProjectNeedsAnExistingDirectory() throws Exception {
        File dir = tmp.newFolder("existing");
        assertEquals(PMErrorCode.OK, pm.initProject(dir.getPath()));
        PackageMetadata meta = new Gson().fromJson(Files.readString(dir.toPath().resolve("tiepm.json")), PackageMetadata.class);
        assertEquals("existing/.", meta.name + "/" + meta.srcDir);
        assertEquals(PMErrorCode.PROJECT_CONFIG_ERR, pm.initProject(dir.getPath()));
        assertEquals(PMErrorCode.PROJECT_CONFIG_ERR, pm.initProject(tmp.getRoot() + "/missing"));
    }

    @Test(expected = IllegalStateException.class)
    public void closedManagerRefusesUse() {
        pm.close();
        pm.getRepositories();
    }
}
