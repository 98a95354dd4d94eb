/*
 * Wires the real repository beans over an in-memory H2 database built from both schema scripts,
 * with no server. Checks id generation, paged searches by parent, status and title, optimistic
 * update conflicts, duplicate creation, missing items and references to another release. All tests
 * share the database, so each uses its own release numbers.
 */
package com.torrotro.xlrelease.repository;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.PLANNED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.TEMPLATE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The storage rules that jobs rest on, on an in-memory database with the server's schema: ids,
 * searches, conflicts and missing items.
 */
public class ReleaseRepositoryTest {
    private static CiIdService ids;
    private static ReleaseRepository releases;

    @BeforeClass
    public static void createRepository() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database for the JVM's life.
        // DriverManagerDataSource opens a fresh connection per use, and without it the data would
        // vanish when each one closes.
        DataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:releases;DB_CLOSE_DELAY=-1", "sa", "");
        // The migrations script runs before the repository script.
        new XLReleaseDbInitializer(dataSource, "db/migrations.sql").init();
        new XLReleaseDbInitializer(dataSource, "db/repository.sql").init();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registered before refresh, so the registered classes find a JdbcTemplate bean when the
        // context is built.
        context.getBeanFactory().registerSingleton("jdbcTemplate", new JdbcTemplate(dataSource));
        context.register(CiIdService.class, CiStorage.class, ReleaseRepository.class, ConfigurationRepository.class);
        context.refresh();
        ids = context.getBean(CiIdService.class);
        releases = context.getBean(ReleaseRepository.class);
    }

    @Test
    public void givesUniqueIdsUnderTheParent() {
        // Two calls under the same parent give different ids, both release ids with that folder as
        // parent.
        String first = ids.getUniqueId(Type.valueOf(Release.class), "Applications/Folder1");
        String second = ids.getUniqueId(Type.valueOf(Release.class), "Applications/Folder1");
        assertNotEquals(first, second);
        assertEquals("Applications/Folder1", Ids.getParentId(first));
        assertTrue(Ids.isReleaseId(second));
    }

    @Test
    public void searchesByParentStatusAndTitleOnePageAtATime() {
        // Folder10 holds the templates B, A and C, a planned A, and a template A one folder
        // deeper; a template A sits outside it.
        create("Applications/Folder10/Release11", "B", TEMPLATE);
        create("Applications/Folder10/Release12", "A", TEMPLATE);
        create("Applications/Folder10/Release13", "C", TEMPLATE);
        create("Applications/Folder10/Release14", "A", PLANNED);
        create("Applications/Folder10/Folder15/Release16", "A", TEMPLATE);
        create("Applications/Release17", "A", TEMPLATE);

        // Only templates count, sorted by title, two per page. With the third Page argument at 1
        // the nested Release16 stays out, giving A, B and then C. With 2, as in the next search,
        // it is included.
        assertEquals(asList("A", "B"), titles(search("Applications/Folder10", null, new Page(0, 2, 1))));
        assertEquals(asList("C"), titles(search("Applications/Folder10", null, new Page(1, 2, 1))));
        assertEquals(asList("Applications/Folder10/Folder15/Release16", "Applications/Folder10/Release12"),
                ids(search("Applications/Folder10", "A", new Page(0, 10, 2))));
        // No parent searches everywhere, finding the templates titled A: Release12, Release16 and
        // Release17. The planned Release14 is excluded.
        assertEquals(3, search(null, "A", new Page(0, 10, 1)).size());
        assertEquals(1, releases.search(new ReleaseSearchByParams(new Page(0, 10, 1), null, new ReleaseStatus[]{PLANNED}, "a", null, true)).size());
    }

    @Test
    public void refusesAStaleSaveATwiceCreatedReleaseAndAMissingOne() {
        create("Applications/Release21", "Stale", PLANNED);
        // Two copies read from the same stored version.
        Release first = releases.findById("Applications/Release21");
        Release second = releases.findById("Applications/Release21");
        first.setTitle("First");
        releases.update(first);
        second.setTitle("Second");
        try {
            // The second save starts from a version the first save has replaced, so it is refused
            // and the stored title stays First.
            releases.update(second);
            fail();
        } catch (ItemConflictException expected) {
            assertEquals("First", releases.getTitle("Applications/Release21"));
        }
        try {
            create("Applications/Release21", "Again", PLANNED);
            fail();
        } catch (ItemAlreadyExistsException expected) {
        }
        // The release was created without tasks and so has no phase, and asking for one throws.
        try {
            releases.findItem("Applications/Release21/Phase1", Phase.class);
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void readsAReferenceToAnotherReleaseAndLeavesOutOneThatIsGone() {
        Task target = new Task();
        target.setId("Applications/Release31/Phase1/Task1");
        target.setTitle("Target");
        create("Applications/Release31", "Target", PLANNED, target);
        // The dependency is made through the type descriptor with its id already set.
        Dependency dependency = Type.valueOf(Dependency.class).getDescriptor().newInstance("Applications/Release32/Phase1/Task1/Dependency1");
        dependency.setTarget(target);
        GateTask gate = new GateTask();
        gate.setId("Applications/Release32/Phase1/Task1");
        gate.getDependencies().add(dependency);
        create("Applications/Release32", "Gated", PLANNED, gate);

        // Reading the dependency resolves its target from the other release.
        assertEquals("Target", releases.findItem(dependency.getId(), Dependency.class).getTarget().getTitle());
        releases.delete("Applications/Release31");
        // Once that release is deleted, the target reads as null instead of failing.
        assertEquals(null, releases.findItem(dependency.getId(), Dependency.class).getTarget());
    }

    /** Creates the release; with tasks, in a phase of its own. */
    private static void create(String id, String title, ReleaseStatus status, Task... tasks) {
        Release release = newRelease().withId(id).withTitle(title).build();
        release.setStatus(status);
        // Only with tasks is a phase built, with the id <release>/Phase1.
        if (tasks.length > 0) {
            Phase phase = newPhase().withId(id + "/Phase1").build();
            phase.getTasks().addAll(asList(tasks));
            release.addPhase(phase, 0);
        }
        releases.create(release, null);
    }

    private static List<Release> search(String parentId, String title, Page page) {
        // Searches templates only, with the final flag false.
        return releases.search(new ReleaseSearchByParams(page, parentId, new ReleaseStatus[]{TEMPLATE}, title, null, false));
    }

    private static List<String> titles(List<Release> found) {
        return found.stream().map(Release::getTitle).collect(Collectors.toList());
    }

    private static List<String> ids(List<Release> found) {
        return found.stream().map(Release::getId).collect(Collectors.toList());
    }
}
