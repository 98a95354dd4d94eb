/*
 * Builds a sample release and checks that it survives a round trip through the JSON writer and
 * reader. newRelease is shared with ReleaseFlowTest and gives each item a fixed repository id, so
 * the written JSON is stable and reading can restore references between items. After reading,
 * references to items outside the release are resolved through a stub Repository. The test then
 * compares the JSON written from the read release with the original.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.xlrelease.builder.LinkBuilder;
import com.torrotro.xlrelease.builder.ReleaseBuilder;
import com.torrotro.xlrelease.builder.TaskBuilder;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ReleaseJsonTest {

    /**
     * Id of the release; every child id is a path under it.
     */
    static final String ID = "Applications/Release1";

    /** A release with phases, a parallel group with a link, a gate, a script task, variables and a team. */
    static Release newRelease() {
        // Ids nest under their container: the group is Phase1/Task1, and its tasks are Task2 and
        // Task3. Titles keep their ${env} placeholders until tasks start.
        Task deploy = item(new Task(), ID + "/Phase1/Task1/Task2", "Deploy ${env}");
        deploy.setOwner("admin");
        ScriptTask script = item(TaskBuilder.newScriptTask().withScript("print '${env}'").build(), ID + "/Phase1/Task1/Task3", "Check");
        ParallelGroup group = item(new ParallelGroup(), ID + "/Phase1/Task1", "Group");
        group.getTasks().addAll(Arrays.asList(deploy, script));
        // The link makes the script task wait for the deploy task inside the group.
        group.getLinks().add(LinkBuilder.newLink().withId(ID + "/Phase1/Task1/Link1").withSource(deploy).withTarget(script).build());
        GateCondition condition = new GateCondition();
        condition.setId(ID + "/Phase2/Task4/GateCondition1");
        condition.setTitle("Approved");
        Dependency dependency = new Dependency();
        dependency.setId(ID + "/Phase2/Task4/Dependency1");
        // Only the target id is set; the release it names is not part of this release.
        dependency.setTargetId("Applications/Release9");
        GateTask gate = item(new GateTask(), ID + "/Phase2/Task4", "Gate");
        gate.setOwner("admin");
        gate.getConditions().add(condition);
        gate.getDependencies().add(dependency);
        StringVariable env = new StringVariable("env");
        env.setId(ID + "/Variable1");
        env.setValue("prod");
        PasswordStringVariable secret = new PasswordStringVariable();
        secret.setId(ID + "/Variable2");
        secret.setKey("secret");
        secret.setValue("s3cr3t");
        Team team = new Team();
        team.setId(ID + "/Team1");
        team.setTeamName("Release Admin");
        team.addMember("admin");
        Release release = ReleaseBuilder.newRelease().withId(ID).withTitle("Release").withOwner("admin")
                .withVariables(Arrays.<Variable>asList(env, secret)).build();
        release.setScheduledStartDate(new Date(1500000000000L));
        // The due date is 86,400,000 ms, one day, after the scheduled start.
        release.setDueDate(new Date(1500086400000L));
        release.addTeam(team);
        release.getPhases().addAll(Arrays.asList(item(new Phase(), ID + "/Phase1", "Build"), item(new Phase(), ID + "/Phase2", "Release")));
        release.getPhase(0).addTask(group, 0);
        release.getPhase(1).addTask(gate, 0);
        return release;
    }

    /**
     * Sets id and title on any plan item and returns it with its own type, so it can be used
     * inline.
     */
    private static <T extends PlanItem> T item(T item, String id, String title) {
        item.setId(id);
        item.setTitle(title);
        return item;
    }

    @Test
    public void writesAReleaseAndReadsItBackEqual() {
        Release target = ReleaseBuilder.newRelease().withId("Applications/Release9").withTitle("Other").build();
        Release release = newRelease();
        // Gives the dependency a real target object, so the writer has a reference to write.
        release.getAllGates().get(0).getDependencies().get(0).setTarget(target);

        String json = write(release);
        ConfigurationItemConverter converter = new ConfigurationItemConverter();
        Release read = (Release) converter.readCi(CiJson2Reader.create(json));
        // A dynamic Repository proxy answers every method by comparing its first argument with the
        // target id, returning the target on a match and null otherwise.
        converter.resolveReferences((Repository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Repository.class},
                (proxy, method, args) -> target.getId().equals(args[0]) ? target : null));

        // Writing the read release must give identical JSON.
        assertEquals(json, write(read));
        ParallelGroup group = (ParallelGroup) read.getPhase(0).getTask(0);
        Link link = group.getLinks().iterator().next();
        // Links point to the same task instances the group holds, and the link target's release is
        // the read release itself.
        assertSame(group.getTasks().get(0), link.getSource());
        assertSame(read, link.getTarget().getRelease());
        assertSame(target, read.getAllGates().get(0).getDependencies().get(0).getTarget());
        // The password variable reads back in plain form.
        assertEquals("s3cr3t", read.getVariablesByKeys().get("secret").getValue());
    }

    /**
     * Writes any item as JSON text with a fresh writer and converter.
     */
    static String write(ConfigurationItem ci) {
        CiJson2Writer writer = new CiJson2Writer();
        new ConfigurationItemConverter().writeCi(ci, writer);
        return writer.toString();
    }
}
