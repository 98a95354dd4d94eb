package com.torrotro.xlrelease.script;

import java.util.function.Function;

/**
 * Update comment on the task.
 */
interface CommentUpdater extends Function<String, Object> {
}
