/*
 * Serves user creation, updates, renames, lookups, group membership and searches over the shared
 * Store, and wraps every result with Reply. Create and update refuse a user whose email, contact
 * number or employee code matches another stored user. Renames lowercase the new email and go
 * through Store.rename, so groups, teams, reporting managers and tokens follow the new name.
 * Membership changes look up every named group before touching any of them. Adding first removes
 * one copy of the user's dn, so adding twice leaves a single entry.
 */
package authserver.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the auth server: users, their names and categories, groups and group members.
 */
@RestController
public class DirectoryController {

  private final Store store;

  public DirectoryController(Store store) {
    this.store = store;
  }

  @PostMapping("/user")
  public Map<String, Object> create(@RequestBody Store.User user) {
    if (store.clashes(user, null)) {
      return Reply.fail(Store.USER_EXISTS);
    }
    store.users.put(user.name, user);
    return Reply.ok(user);
  }

  /** Copies every field that the request sets onto the stored user of the same name. */
  @PutMapping("/user")
  public Map<String, Object> update(@RequestBody Store.User changes) {
    Store.User user = store.users.get(changes.name);
    if (user == null) {
      return Reply.fail(Store.NO_USER);
    }
    if (store.clashes(changes, user.name)) {
      return Reply.fail(Store.USER_EXISTS);
    }
    user.firstName = Optional.ofNullable(changes.firstName).orElse(user.firstName);
    user.lastName = Optional.ofNullable(changes.lastName).orElse(user.lastName);
    user.role = Optional.ofNullable(changes.role).orElse(user.role);
    user.location = Optional.ofNullable(changes.location).orElse(user.location);
    user.contactNumber = Optional.ofNullable(changes.contactNumber).orElse(user.contactNumber);
    user.dateOfJoining = Optional.ofNullable(changes.dateOfJoining).orElse(user.dateOfJoining);
    user.employeeCode = Optional.ofNullable(changes.employeeCode).orElse(user.employeeCode);
    user.level = Optional.ofNullable(changes.level).orElse(user.level);
    user.reportingManager = Optional.ofNullable(changes.reportingManager)
        .orElse(user.reportingManager);
    if (changes.ou != null && !changes.ou.equals(user.ou)) {
      store.rename(user, user.name, changes.ou);
    }
    return Reply.ok(user);
  }

  @GetMapping("/user")
  public Map<String, Object> get(@RequestParam String cn) {
    Store.User user = store.users.get(cn);
    return user == null ? Reply.fail(Store.NO_USER) : Reply.ok(List.of(user));
  }

  @PutMapping("/user-name")
  public Map<String, Object> updateEmail(@RequestParam String oldEmail,
      @RequestParam String newEmail) {
    Store.User user = store.users.get(oldEmail);
    return user == null ? Reply.fail(Store.NO_USER) : rename(user, newEmail, user.ou);
  }

  @PutMapping("/user-name-category")
  public Map<String, Object> updateEmailAndCategory(@RequestParam String oldEmail,
      @RequestParam String oldOu, @RequestParam String newEmail, @RequestParam String newOu) {
    Store.User user = store.users.get(oldEmail);
    if (user == null || !user.ou.equals(oldOu)) {
      return Reply.fail(Store.NO_USER);
    }
    return rename(user, newEmail, newOu);
  }

  private Map<String, Object> rename(Store.User user, String newEmail, String newOu) {
    String name = newEmail.toLowerCase();
    if (!name.equals(user.name) && store.users.containsKey(name)) {
      return Reply.fail(Store.USER_EXISTS);
    }
    store.rename(user, name, newOu);
    return Reply.ok(user);
  }

  @PutMapping("/user-permission")
  public Map<String, Object> addToGroup(@RequestParam String groupCn, @RequestParam String groupOu,
      @RequestParam String userCn) {
    return changeMembers(List.of(groupCn), groupOu, userCn, true);
  }

  @DeleteMapping("/user-permission")
  public Map<String, Object> removeFromGroup(@RequestParam String groupCn,
      @RequestParam String groupOu, @RequestParam String userCn) {
    return changeMembers(List.of(groupCn), groupOu, userCn, false);
  }

  @PutMapping("/user-permission-multiple-groups")
  public Map<String, Object> addToGroups(@RequestParam List<String> groupCnList,
      @RequestParam String groupOu, @RequestParam String userCn) {
    return changeMembers(groupCnList, groupOu, userCn, true);
  }

  @DeleteMapping("/user-permission-multiple-groups")
  public Map<String, Object> removeFromGroups(@RequestParam List<String> groupCnList,
      @RequestParam String groupOu, @RequestParam String userCn) {
    return changeMembers(groupCnList, groupOu, userCn, false);
  }

  /** Changes nothing unless the user and every named group exist. */
  private Map<String, Object> changeMembers(List<String> groupCns, String groupOu, String userCn,
      boolean add) {
    Store.User user = store.users.get(userCn);
    if (user == null) {
      return Reply.fail(Store.NO_USER);
    }
    List<Store.Group> groups = new ArrayList<>();
    for (String groupCn : groupCns) {
      Optional<Store.Group> group = store.groups.stream()
          .filter(each -> each.cn.equals(groupCn) && each.ou.equals(groupOu)).findFirst();
      if (group.isEmpty()) {
        return Reply.fail("No such group " + groupCn + " in " + groupOu);
      }
      groups.add(group.get());
    }
    for (Store.Group group : groups) {
      group.members.remove(user.dn());
      if (add) {
        group.members.add(user.dn());
      }
    }
    return Reply.ok(user.name);
  }

  @GetMapping("/group")
  public Map<String, Object> groups(@RequestParam(required = false) String ou,
      @RequestParam(required = false) String cn) {
    if (ou == null || ou.isEmpty()) {
      return Reply.fail("Field ou can not be null");
    }
    return Reply.ok(store.groups.stream()
        .filter(group -> group.ou.equals(ou) && (cn == null || group.cn.equals(cn)))
        .collect(Collectors.toList()));
  }

  @GetMapping("/user/search")
  public Map<String, Object> search(@RequestParam String searchString) {
    String text = searchString.toLowerCase();
    return Reply.ok(users(user -> user.name.contains(text)
        || String.valueOf(user.contactNumber).contains(text)
        || String.valueOf(user.employeeCode).toLowerCase().contains(text)));
  }

  @GetMapping("/user/name/{name}")
  public Map<String, Object> searchByName(@PathVariable String name) {
    return Reply.ok(users(user -> user.nameContains(name)));
  }

  /** Without usernames, every user who has reportees. */
  @GetMapping("/user/direct-reports")
  public Map<String, Object> directReports(
      @RequestParam(name = "username", required = false) List<String> managers) {
    List<String> names = managers != null ? managers : store.users.values().stream()
        .map(user -> user.reportingManager).filter(store.users::containsKey).distinct()
        .collect(Collectors.toList());
    List<Map<String, Object>> reports = new ArrayList<>();
    for (String manager : names) {
      Map<String, Object> report = new HashMap<>();
      report.put("username", manager);
      report.put("reportees", users(user -> manager.equals(user.reportingManager)));
      reports.add(report);
    }
    return Reply.ok(reports);
  }

  @GetMapping("/user/direct-reports/search")
  public Map<String, Object> searchReportees(@RequestParam String username,
      @RequestParam(required = false) String searchString) {
    return Reply.ok(users(user -> username.equals(user.reportingManager)
        && (searchString == null || user.nameContains(searchString))));
  }

  private List<Store.User> users(Predicate<Store.User> filter) {
    return store.users.values().stream().filter(filter).collect(Collectors.toList());
  }
}
