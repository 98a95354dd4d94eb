// Replacement for the platform's repository adapter (the platform library is not available): the
// Repository that references of read items are resolved against. It reads any stored item by id
// through the reader it is made with (null when none is stored); it writes nothing, since the
// project writes through its own repositories.
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;
import java.util.function.Function;

public class RepositoryAdapter implements Repository {
    private final Function<String, ? extends ConfigurationItem> reader;

    public RepositoryAdapter(Function<String, ? extends ConfigurationItem> reader) {
        this.reader = reader;
    }

    @Override
    public boolean exists(String id) {
        return read(id) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ConfigurationItem> T read(String id) {
        return (T) reader.apply(id);
    }

    @Override
    public <T extends ConfigurationItem> void create(T... entity) {
        throw new UnsupportedOperationException("Items are created through their own repositories");
    }

    @Override
    public <T extends ConfigurationItem> void update(T... entity) {
        throw new UnsupportedOperationException("Items are updated through their own repositories");
    }

    @Override
    public <T extends ConfigurationItem> void createOrUpdate(T... entity) {
        throw new UnsupportedOperationException("Items are stored through their own repositories");
    }

    @Override
    public void delete(String... id) {
        throw new UnsupportedOperationException("Items are deleted through their own repositories");
    }

    @Override
    public void move(String id, String newId) {
        throw new UnsupportedOperationException("Items are moved through their own repositories");
    }

    @Override
    public void rename(String id, String newName) {
        throw new UnsupportedOperationException("Items are renamed through their own repositories");
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type) {
        throw new UnsupportedOperationException("Items are searched through their own repositories");
    }

    @Override
    public <T extends ConfigurationItem> List<T> search(Type type, String parent) {
        throw new UnsupportedOperationException("Items are searched through their own repositories");
    }
}
