package com.torrotro.deployit.plumbing.xltype.serialization.json;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.SerializationException;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class CiJson2RoundTripTest {

    @Test
    public void writesAnItemAndReadsItBackEqual() {
        ConfigurationItem external = newCi("test.Child", "Applications/External");
        ConfigurationItem child = newCi("test.Child", "Applications/Parent1/Child1");
        child.setProperty("level", "HIGH");
        ConfigurationItem script = newCi("test.ScriptChild", "Applications/Parent1/Child2");
        script.setProperty("server", "srv \"one\"");
        ConfigurationItem parent = newCi("test.Parent", "Applications/Parent1");
        parent.setProperty("title", "Release ü");
        parent.setProperty("secret", "s3cr3t");
        parent.setProperty("due", new Date(1500000000123L));
        parent.setProperty("count", 42);
        parent.setProperty("flag", true);
        parent.setProperty("labels", ImmutableMap.of("a", "1", "b", "2"));
        parent.setProperty("tags", Sets.newLinkedHashSet(Arrays.asList("x", "y")));
        parent.setProperty("children", Arrays.asList(child, script));
        parent.setProperty("favourite", script);
        parent.setProperty("others", Collections.singletonList(external));

        String json = write(parent);
        ConfigurationItemConverter converter = new ConfigurationItemConverter();
        ConfigurationItem read = converter.readCi(CiJson2Reader.create(json));
        converter.resolveReferences((Repository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Repository.class},
                (proxy, method, args) -> external.getId().equals(args[0]) ? external : null));

        assertEquals(json, write(read));
        List<ConfigurationItem> children = read.getProperty("children");
        assertEquals(Type.valueOf("test.ScriptChild"), children.get(1).getType());
        assertEquals(8080, (int) children.get(1).getProperty("port"));
        assertSame(children.get(1), read.getProperty("favourite"));
        assertSame(external, ((List<?>) read.getProperty("others")).get(0));
        assertEquals("s3cr3t", read.getProperty("secret"));
        assertEquals(new Date(1500000000123L), read.getProperty("due"));
    }

    @Test(expected = SerializationException.class)
    public void rejectsAnUnknownType() {
        new ConfigurationItemConverter().readCi(CiJson2Reader.create("{\"id\": \"Applications/X\", \"type\": \"test.Unknown\"}"));
    }

    @Test(expected = SerializationException.class)
    public void rejectsAPropertyTheTypeDoesNotHave() {
        new ConfigurationItemConverter().readCi(CiJson2Reader.create("{\"id\": \"Applications/X\", \"type\": \"test.Child\", \"colour\": \"red\"}"));
    }

    private static ConfigurationItem newCi(String type, String id) {
        return Type.valueOf(type).getDescriptor().newInstance(id);
    }

    private static String write(ConfigurationItem ci) {
        CiJson2Writer writer = new CiJson2Writer();
        new ConfigurationItemConverter().writeCi(ci, writer);
        return writer.toString();
    }
}
