/*
 * Walks a release's JSON tree of phases and nested tasks. getTasksFromRelease flattens every task
 * under every phase, depth first, with each task listed before its own subtasks. getPhase finds
 * the phase whose task tree holds a given task object. Both recurse through "tasks" arrays at any
 * depth and treat a missing "phases" or "tasks" key as empty.
 */
package com.torrotro.xlrelease.export;

import com.google.common.collect.Lists;

import java.util.List;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class TemplateJsonHelper {

    public static List<JSONObject> getTasksFromRelease(JSONObject releaseJson) throws JSONException {
        List<JSONObject> allTasks = Lists.newArrayList();
        if(!releaseJson.has("phases")){
           return allTasks;
        }
        JSONArray phases = releaseJson.getJSONArray("phases");

        for (int i = 0; i < phases.length(); i++) {
            JSONObject phaseJSon = phases.getJSONObject(i);
            allTasks.addAll(getAllTasks(phaseJSon));
        }

        return allTasks;
    }

    private static List<JSONObject> getAllTasks(JSONObject containerJSon) throws JSONException {
        List<JSONObject> allTasks = Lists.newArrayList();
        if(!containerJSon.has("tasks")){
            return allTasks;
        }
        JSONArray tasks = containerJSon.getJSONArray("tasks");

        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskJson = tasks.getJSONObject(j);
            allTasks.add(taskJson);
            // The recursion puts a task's nested tasks right after it, so phase tasks [A with
            // child B, C] give the list A, B, C.
            allTasks.addAll(getAllTasks(taskJson));
        }
        return allTasks;
    }

    public static JSONObject getPhase(JSONObject taskJson, JSONObject releaseJson) throws JSONException {
        if(!releaseJson.has("phases")){
            // Null here and at the end both mean no phase holds the task.
            return null;
        }
        JSONArray phases = releaseJson.getJSONArray("phases");

        for (int i = 0; i < phases.length(); i++) {
            JSONObject phaseJson = phases.getJSONObject(i);
            boolean containsTask = containsTask(phaseJson, taskJson);
            if(containsTask){
                return phaseJson;
            }
        }
        return null;
    }

    private static boolean containsTask(JSONObject containerJson, JSONObject taskToFind) throws JSONException {
        if(!containerJson.has("tasks")){
            return false;
        }
        JSONArray tasks = containerJson.getJSONArray("tasks");

        for (int j = 0; j < tasks.length(); j++) {
            JSONObject taskJson = tasks.getJSONObject(j);
            // This compares identity, not content, so taskToFind must be a JSONObject taken from
            // this same releaseJson, for example from getTasksFromRelease; an equal object parsed
            // separately is never found.
            if(taskToFind == taskJson){
                return true;
            }
            if(containsTask(taskJson, taskToFind)){
                return true;
            }

        }

        return false;
    }
}
