package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Reader;
import com.torrotro.deployit.plumbing.xltype.serialization.json.CiJson2Writer;
import com.torrotro.xlrelease.builder.LinkBuilder;
import com.torrotro.xlrelease.builder.PhaseBuilder;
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

    static final String ID = "Applications/Release1";

    /** A release with phases, a parallel group with a link, a gate, a script task, variables and a team. */
    static Release newRelease() {
        Task deploy = TaskBuilder.newTask().withId(ID + "/Phase1/Task1/Task2").withTitle("Deploy ${env}").withOwner("admin").build();
        ScriptTask script = TaskBuilder.newScriptTask().withId(ID + "/Phase1/Task1/Task3").withTitle("Check").withScript("print '${env}'").build();
        ParallelGroup group = TaskBuilder.newParallelGroup().withId(ID + "/Phase1/Task1").withTitle("Group").withTasks(deploy, script).build();
        group.getLinks().add(LinkBuilder.newLink().withId(ID + "/Phase1/Task1/Link1").withSource(deploy).withTarget(script).build());
        GateCondition condition = new GateCondition();
        condition.setId(ID + "/Phase2/Task4/GateCondition1");
        condition.setTitle("Approved");
        Dependency dependency = new Dependency();
        dependency.setId(ID + "/Phase2/Task4/Dependency1");
        dependency.setTargetId("Applications/Release9");
        GateTask gate = TaskBuilder.newGateTask().withId(ID + "/Phase2/Task4").withTitle("Gate").withOwner("admin")
                .withConditions(condition).withDependencies(dependency).build();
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
        return ReleaseBuilder.newRelease().withId(ID).withTitle("Release").withOwner("admin")
                .withScheduledStartDate(new Date(1500000000000L)).withDueDate(new Date(1500086400000L))
                .withVariables(Arrays.<Variable>asList(env, secret)).withTeams(team)
                .withPhases(PhaseBuilder.newPhase().withId(ID + "/Phase1").withTitle("Build").withTasks(group).build(),
                        PhaseBuilder.newPhase().withId(ID + "/Phase2").withTitle("Release").withTasks(gate).build())
                .build();
    }

    @Test
    public void writesAReleaseAndReadsItBackEqual() {
        Release target = ReleaseBuilder.newRelease().withId("Applications/Release9").withTitle("Other").build();
        Release release = newRelease();
        release.getAllGates().get(0).getDependencies().get(0).setTarget(target);

        String json = write(release);
        ConfigurationItemConverter converter = new ConfigurationItemConverter();
        Release read = (Release) converter.readCi(CiJson2Reader.create(json));
        converter.resolveReferences((Repository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Repository.class},
                (proxy, method, args) -> target.getId().equals(args[0]) ? target : null));

        assertEquals(json, write(read));
        ParallelGroup group = (ParallelGroup) read.getPhase(0).getTask(0);
        Link link = group.getLinks().iterator().next();
        assertSame(group.getTasks().get(0), link.getSource());
        assertSame(read, link.getTarget().getRelease());
        assertSame(target, read.getAllGates().get(0).getDependencies().get(0).getTarget());
        assertEquals("s3cr3t", read.getVariablesByKeys().get("secret").getValue());
    }

    static String write(ConfigurationItem ci) {
        CiJson2Writer writer = new CiJson2Writer();
        new ConfigurationItemConverter().writeCi(ci, writer);
        return writer.toString();
    }
}
