/*
 * Folder rows live in XLR_FOLDERS with an id, a parent id, a title, a random token and a JSON copy
 * of the folder, all read and written with plain SQL. Releases and templates are found by id
 * prefix in XLR_RELEASES. Trees are built by children(), with one query per folder per level.
 * Moving rewrites ids: each release below is recreated under its new id and then deleted, and each
 * folder row gets a new ID and PARENT_ID. Each moved folder's platform teams are saved again under
 * the new id.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Strings;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.repository.CiHelper;
import com.torrotro.xlrelease.repository.CiStorage;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.domain.folder.Folder.ROOT_FOLDER_ID;

/**
 * Folders of templates, releases and other folders below the root folder, each stored as a row
 * beside its parent. An item's id holds the ids of its folders, so moving a folder or a template
 * gives it and everything in it new ids. A top-level folder starts with the system teams.
 */
@Service
public class FolderService {
    private final JdbcTemplate jdbcTemplate;
    private final CiStorage ciStorage;
    private final CiIdService ciIdService;
    private final ReleaseRepository releaseRepository;
    private final TeamService teamService;
    private final PermissionChecker permissions;
    private final DefaultReleaseSearchService releaseSearchService;

    @Autowired
    public FolderService(JdbcTemplate jdbcTemplate, CiStorage ciStorage, CiIdService ciIdService, ReleaseRepository releaseRepository,
                         TeamService teamService, PermissionChecker permissions, DefaultReleaseSearchService releaseSearchService) {
        this.jdbcTemplate = jdbcTemplate;
        this.ciStorage = ciStorage;
        this.ciIdService = ciIdService;
        this.releaseRepository = releaseRepository;
        this.teamService = teamService;
        this.permissions = permissions;
        this.releaseSearchService = releaseSearchService;
    }

    /**
     * One page of the folders directly in the parent, each with its subfolders down to the page's
     * depth; with viewPermission, only the folders that the caller may view.
     */
    public List<Folder> listViewableFolders(String parentId, Page page, boolean viewPermission) {
        // The whole level is read and permission-filtered, then paged in memory, so the offset
        // counts only viewable folders. Example: an offset of 10 with 5 results per page gives the
        // 11th to 15th folders by title.
        return children(parentId, page.depth(), viewPermission).stream().skip(page.offset()).limit(page.resultsPerPage()).collect(Collectors.toList());
    }

    /** The folder at the path of folder titles from the root, such as "Folder A/Folder B". */
    public Folder findByPath(String path, int depth) {
        String id = ROOT_FOLDER_ID;
        // A null path becomes empty and yields the root. Empty segments are skipped, so a leading,
        // trailing or doubled slash changes nothing. Titles must match exactly.
        for (String title : Strings.nullToEmpty(path).split("/")) {
            if (!title.isEmpty()) {
                // There is one lookup per level, by parent and title, and the first id returned is
                // followed.
                List<String> ids = jdbcTemplate.queryForList("SELECT ID FROM XLR_FOLDERS WHERE PARENT_ID = ? AND TITLE = ?", String.class, id, title);
                if (ids.isEmpty()) {
                    throw new NotFoundException("Folder with path [%s] not found", path);
                }
                id = ids.get(0);
            }
        }
        return findById(id, depth);
    }

    public Folder findById(String folderId, int depth) {
        // The root has no row, so it takes ROOT_FOLDER_ID as its title. Any other unknown id
        // throws NotFoundException from title().
        Folder folder = newFolder(folderId, ROOT_FOLDER_ID.equals(folderId) ? ROOT_FOLDER_ID : title(folderId));
        // depth counts this folder itself, so depth 1 returns it with no children. Subfolders here
        // are not filtered by view permission.
        folder.setChildren(children(folderId, depth - 1, false));
        return folder;
    }

    public List<Release> searchTemplates(String folderId, Page page) {
        return releaseSearchService.searchTemplates(folderId, null, page).getReleases();
    }

    public ReleaseSearchResult searchReleases(String folderId, ReleasesFilters filters, Page page) {
        return releaseSearchService.search(folderId, filters, page);
    }

    public Folder create(String parentId, Folder folder) {
        checkArgument(!Strings.isNullOrEmpty(folder.getTitle()), "Folder title is mandatory");
        // A fresh id is made under the parent. The title check and the insert happen in the other
        // create.
        return create(ciIdService.getUniqueId(Type.valueOf(Folder.class), parentId), folder.getTitle());
    }

    /** The folder with the given id, such as the sample templates' folder. */
    public Folder create(String id, String title) {
        // The parent comes from the id itself, so the id must sit directly under the root or under
        // an existing folder.
        String parentId = Ids.getParentId(id);
        checkExists(parentId);
        // A sibling with the same title is refused, while titles in different parents may repeat.
        checkArgument(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM XLR_FOLDERS WHERE PARENT_ID = ? AND TITLE = ?", Integer.class, parentId, title) == 0,
                "A folder with title '%s' already exists in [%s]", title, parentId);
        Folder created = newFolder(id, title);
        // Each folder gets a random UUID token, and CONTENT holds the folder serialised by
        // ciStorage.
        jdbcTemplate.update("INSERT INTO XLR_FOLDERS (ID, PARENT_ID, TITLE, TOKEN, CONTENT) VALUES (?, ?, ?, ?, ?)",
                created.getId(), parentId, created.getTitle(), UUID.randomUUID().toString(), ciStorage.toJson(created));
        // Only folders directly under the root get teams; a subfolder starts with none.
        if (Ids.isRoot(parentId)) {
            // Folder Owner gets folder and template permissions, with the current user as member.
            // The other two teams get their own lists with VIEW_FOLDER put first and no member.
            // These lists are changed in place by add and addAll.
            List<String> all = XLReleasePermissions.getFolderPermissions();
            all.addAll(XLReleasePermissions.getTemplatePermissions());
            List<String> templates = XLReleasePermissions.getTemplateOnlyPermissions();
            List<String> releases = XLReleasePermissions.getReleasePermissions();
            templates.add(0, XLReleasePermissions.VIEW_FOLDER.getPermissionName());
            releases.add(0, XLReleasePermissions.VIEW_FOLDER.getPermissionName());
            teamService.saveTeamsToPlatform(created.getId(), new ArrayList<>(Arrays.asList(team("Folder Owner", all, Permissions.getAuthenticatedUserName()),
                    team("Template Owner", templates, null), team("Release Admin", releases, null))));
        }
        return created;
    }

    /** Deletes the folder with its subfolders and the templates and releases in them. */
    public void delete(String folderId) {
        checkExists(folderId);
        // Releases and templates at any depth below go first. Folders follow, deepest first, and
        // each loses its teams before its row is deleted.
        for (String releaseId : releaseIdsIn(folderId)) {
            releaseRepository.delete(releaseId);
        }
        for (String id : folderIdsIn(folderId)) {
            teamService.deleteTeamsFromPlatform(id);
            jdbcTemplate.update("DELETE FROM XLR_FOLDERS WHERE ID = ?", id);
        }
    }

    public void move(String folderId, String newParentId) {
        checkExists(folderId);
        checkExists(newParentId);
        // Refuses the folder itself and its descendants. The slash in the prefix keeps a sibling
        // whose id merely starts the same way, such as P/AB for P/A, a valid target.
        checkArgument(!newParentId.equals(folderId) && !newParentId.startsWith(folderId + "/"), "Cannot move folder [%s] into itself", folderId);
        // The folder keeps its last id segment under the new parent. Example: moving P/A into Q
        // gives Q/A, and substring keeps the remainder, so release P/A/B/X becomes Q/A/B/X.
        String newId = newParentId + "/" + Ids.getName(folderId);
        for (String releaseId : releaseIdsIn(folderId)) {
            moveRelease(releaseId, newId + releaseId.substring(folderId.length()));
        }
        for (String id : folderIdsIn(folderId)) {
            String movedId = newId + id.substring(folderId.length());
            // Both ID and PARENT_ID change, and the new parent is read off the new id, so a
            // subfolder points at its moved parent. TITLE and CONTENT stay as they were.
            jdbcTemplate.update("UPDATE XLR_FOLDERS SET ID = ?, PARENT_ID = ? WHERE ID = ?", movedId, Ids.getParentId(movedId), id);
            // Teams are read under the old id before being deleted there, then given ids under
            // movedId and saved for it.
            List<Team> teams = teamService.getStoredTeams(id);
            teamService.deleteTeamsFromPlatform(id);
            teams.forEach(team -> team.setId(movedId + "/" + Ids.getName(team.getId())));
            teamService.saveTeamsToPlatform(movedId, teams);
        }
    }

    public void rename(String folderId, String newName) {
        checkArgument(!Strings.isNullOrEmpty(newName), "Folder title is mandatory");
        checkExists(folderId);
        // TITLE and CONTENT are rewritten together, with CONTENT built from a fresh folder
        // carrying the new title, so the stored JSON keeps matching the column.
        jdbcTemplate.update("UPDATE XLR_FOLDERS SET TITLE = ?, CONTENT = ? WHERE ID = ?", newName, ciStorage.toJson(newFolder(folderId, newName)), folderId);
    }

    /**
     * Moves the template into the folder, where it takes the folder's teams; with mergeTeams, its
     * own teams are first added to the folder's teams of the same names.
     */
    public void moveTemplate(String folderId, String templateId, boolean mergeTeams) {
        checkExists(folderId);
        checkArgument(releaseRepository.isTemplate(templateId), "[%s] is not a template", templateId);
        // Read first, because the template's teams are deleted below whether or not they are
        // merged. Without mergeTeams they are simply dropped.
        List<Team> templateTeams = teamService.getStoredTeams(templateId);
        if (mergeTeams) {
            List<Team> folderTeams = teamService.getStoredTeams(folderId);
            for (Team team : templateTeams) {
                // Teams match by exact name. For a match, members, roles and permissions become
                // the union, with the folder's entries first.
                Optional<Team> same = folderTeams.stream().filter(t -> t.getTeamName().equals(team.getTeamName())).findFirst();
                if (same.isPresent()) {
                    same.get().setMembers(union(same.get().getMembers(), team.getMembers()));
                    same.get().setRoles(union(same.get().getRoles(), team.getRoles()));
                    same.get().setPermissions(union(same.get().getPermissions(), team.getPermissions()));
                } else {
                    // A team with no counterpart joins the folder's list with its template id
                    // cleared.
                    team.setId(null);
                    folderTeams.add(team);
                }
            }
            teamService.saveTeamsToPlatform(folderId, folderTeams);
        }
        teamService.deleteTeamsFromPlatform(templateId);
        // The template keeps its last id segment under the folder, and moveRelease clears its
        // teams as well.
        moveRelease(templateId, folderId + "/" + Ids.getName(templateId));
    }

    /** A release or template in a folder has the teams of its folder, none of its own. */
    private void moveRelease(String releaseId, String newId) {
        // Teams are cleared, the release and everything in it get ids under newId, and the copy is
        // created. Only then is the old one deleted, so a create that throws leaves the original
        // in place.
        Release release = releaseRepository.findById(releaseId);
        release.getTeams().clear();
        CiHelper.rewriteWithNewId(release, newId);
        releaseRepository.create(release, null);
        releaseRepository.delete(releaseId);
    }

    private List<Folder> children(String parentId, int depth, boolean viewPermission) {
        List<Folder> children = new ArrayList<>();
        // A depth of zero or less gives an empty list, which ends the recursion.
        if (depth > 0) {
            jdbcTemplate.query("SELECT ID, TITLE FROM XLR_FOLDERS WHERE PARENT_ID = ? ORDER BY TITLE", rs -> {
                children.add(newFolder(rs.getString(1), rs.getString(2)));
            }, parentId);
            // With viewPermission, a folder the caller may not view is dropped together with its
            // whole subtree, even if some subfolders would be viewable.
            children.removeIf(child -> viewPermission && !permissions.hasPermission(XLReleasePermissions.VIEW_FOLDER, child.getId()));
            // Each remaining child issues its own query for the next level.
            children.forEach(child -> child.setChildren(children(child.getId(), depth - 1, viewPermission)));
        }
        return children;
    }

    /** The folder and its subfolders, the deepest first. */
    private List<String> folderIdsIn(String folderId) {
        // Matches the folder and every id that starts with it plus a slash. Sorting longest first
        // puts descendants before ancestors, because a child's id always extends its parent's.
        // Example: P/A/B comes before P/A.
        List<String> ids = jdbcTemplate.queryForList("SELECT ID FROM XLR_FOLDERS WHERE ID = ? OR ID LIKE ?", String.class, folderId, folderId + "/%");
        ids.sort((a, b) -> b.length() - a.length());
        return ids;
    }

    private List<String> releaseIdsIn(String folderId) {
        // Every release or template at any depth below the folder, found by id prefix.
        return jdbcTemplate.queryForList("SELECT ID FROM XLR_RELEASES WHERE ID LIKE ?", String.class, folderId + "/%");
    }

    private String title(String folderId) {
        // Doubles as the existence check: no row means NotFoundException.
        List<String> titles = jdbcTemplate.queryForList("SELECT TITLE FROM XLR_FOLDERS WHERE ID = ?", String.class, folderId);
        if (titles.isEmpty()) {
            throw new NotFoundException("Folder [%s] not found", folderId);
        }
        return titles.get(0);
    }

    private void checkExists(String folderId) {
        // The root has no row and is taken to exist.
        if (!ROOT_FOLDER_ID.equals(folderId)) {
            title(folderId);
        }
    }

    private static Folder newFolder(String id, String title) {
        Folder folder = Type.valueOf(Folder.class).getDescriptor().newInstance(id);
        folder.setTitle(title);
        return folder;
    }

    private static Team team(String name, List<String> permissions, String member) {
        Team team = Type.valueOf(Team.class).getDescriptor().newInstance(null);
        team.setTeamName(name);
        team.setPermissions(permissions);
        team.addMember(member);
        return team;
    }

    private static List<String> union(List<String> a, List<String> b) {
        // LinkedHashSet drops duplicates and keeps first-seen order. Example: the union of [a, b]
        // and [b, c] is [a, b, c].
        LinkedHashSet<String> all = new LinkedHashSet<>(a);
        all.addAll(b);
        return new ArrayList<>(all);
    }
}
