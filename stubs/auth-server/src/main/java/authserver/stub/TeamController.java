/*
 * Serves the org hierarchy and team endpoints under /um over the shared Store. A team's business
 * unit, department and sub department come from parsing its ou with Store.Team.level; for example,
 * "ou=Payments,ou=Finance,ou=Retail" gives Retail, Finance and Payments. The private teams helper
 * filters on those levels plus the cn and treats any null or empty filter as a wildcard. Lists of
 * people go through Store.usersNamed, which drops unknown names and duplicates. Rows are built by
 * place, detail and basic. all-team-users lists every team when email is missing or names no
 * stored user. Its totalEmployees and per-business-unit summary count every matched row before
 * paging, and a person in two teams gives two rows.
 */
package authserver.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the auth server: the org structure and its teams (specific departments), their
 * members and managers. Users of the "user-managers" category may manage every team; a team
 * manager may manage the teams of their own sub department.
 */
@RestController
@RequestMapping("/um")
public class TeamController {

  private static final String USER_MANAGERS = "user-managers";

  private final Store store;

  public TeamController(Store store) {
    this.store = store;
  }

  @PostMapping("/all-sd")
  public Map<String, Object> allTeams() {
    return Reply.ok(store.teams.values());
  }

  @PostMapping("/spec-department")
  public Map<String, Object> team(@RequestBody Store.Team wanted) {
    Store.Team team = store.teams.get(wanted.cn);
    return team == null ? Reply.fail("No such specific department " + wanted.cn) : Reply.ok(team);
  }

  @PostMapping("/validate")
  public Map<String, Object> validate(@RequestBody Map<String, String> target) {
    Store.User manager = store.users.get(target.get("username"));
    boolean allowed = manager != null && (USER_MANAGERS.equals(manager.ou)
        || store.teamsOf(manager.name).stream().anyMatch(team -> team.managers.contains(manager.name)
            && team.level(0).equals(target.get("BU"))
            && team.level(1).equals(target.get("department"))
            && team.level(2).equals(target.get("subDepartment"))));
    return allowed ? Reply.ok("Validated")
        : Reply.fail("You are not validated to access the specified hierarchy");
  }

  /** email is the manager who edits user. */
  @GetMapping("/edit-validate")
  public Map<String, Object> validateEdit(@RequestParam String user, @RequestParam String email) {
    Store.User manager = store.users.get(email);
    boolean allowed = manager != null && (USER_MANAGERS.equals(manager.ou)
        || store.teamsOf(user).stream().anyMatch(team -> team.managers.contains(email)));
    return allowed ? Reply.ok("Validated")
        : Reply.fail("You are not validated to access the specified hierarchy");
  }

  /** Adds the members and managers given to the team, which is created when new. */
  @PutMapping("/add-user-to-sd")
  public Map<String, Object> addToTeam(@RequestBody Store.Team given) {
    Store.Team team = store.teams.computeIfAbsent(given.cn, cn -> {
      Store.Team created = new Store.Team();
      created.cn = cn;
      created.ou = given.ou;
      return created;
    });
    addMissing(team.allMembers, given.allMembers);
    addMissing(team.managers, given.managers);
    return Reply.ok(team.cn);
  }

  private static void addMissing(List<String> to, List<String> names) {
    if (names != null) {
      names.stream().filter(name -> !to.contains(name)).forEach(to::add);
    }
  }

  /** The people given stop being managers of any team. */
  @PutMapping("/remove-manager")
  public Map<String, Object> removeManager(@RequestBody Store.Team given) {
    List<String> people = given.people();
    store.teams.values().forEach(team -> team.managers.removeAll(people));
    return Reply.ok(given.cn);
  }

  /** The first team of the user, or no payload. */
  @PostMapping("/sd")
  public Map<String, Object> teamOfUser(@RequestBody Store.User user) {
    return Reply.ok(store.teamsOf(user.name).stream().findFirst().orElse(null));
  }

  @DeleteMapping("/delete")
  public Map<String, Object> delete(@RequestBody Map<String, String> cn) {
    Store.User user = store.delete(cn.get("cn"));
    return user == null ? Reply.fail(Store.NO_USER) : Reply.ok(user);
  }

  @GetMapping("/all-bu")
  public Map<String, Object> businessUnits() {
    return levels(0, null, null, null);
  }

  @GetMapping("/department")
  public Map<String, Object> departments(@RequestParam("BU") String businessUnit) {
    return levels(1, businessUnit, null, null);
  }

  @GetMapping("/sub-department")
  public Map<String, Object> subDepartments(@RequestParam("BU") String businessUnit,
      @RequestParam String department) {
    return levels(2, businessUnit, department, null);
  }

  @GetMapping("/all-sd-names")
  public Map<String, Object> teamNames(@RequestParam("BU") String businessUnit,
      @RequestParam String department, @RequestParam String subDepartment) {
    return levels(3, businessUnit, department, subDepartment);
  }

  /** The distinct non-empty values of one level (3 is the team cn) under the levels given. */
  private Map<String, Object> levels(int level, String businessUnit, String department,
      String subDepartment) {
    return Reply.ok(teams(businessUnit, department, subDepartment, null)
        .map(team -> level == 3 ? team.cn : team.level(level))
        .filter(value -> !value.isEmpty()).distinct().collect(Collectors.toList()));
  }

  /**
   * One page (pageNo from 0) of the people of the teams that email may manage, with a count per
   * business unit. The store keeps no resignation dates, so active filters nothing.
   */
  @GetMapping("/all-team-users")
  public Map<String, Object> teamUsers(@RequestParam int pageSize, @RequestParam int pageNo,
      @RequestParam(required = false) String active,
      @RequestParam(required = false) String searchParam,
      @RequestParam(required = false) String email) {
    Store.User manager = email == null ? null : store.users.get(email);
    List<Map<String, Object>> rows = new ArrayList<>();
    for (Store.Team team : store.teams.values()) {
      if (manager == null || USER_MANAGERS.equals(manager.ou) || team.managers.contains(email)) {
        store.usersNamed(team.people()).stream()
            .filter(user -> searchParam == null || user.nameContains(searchParam))
            .forEach(user -> rows.add(teamUser(user, team)));
      }
    }
    List<Map<String, String>> summary = new ArrayList<>();
    rows.stream().collect(Collectors.groupingBy(row -> (String) row.get("businessUnit"),
        LinkedHashMap::new, Collectors.counting())).forEach((businessUnit, count) -> {
          Map<String, String> entry = new HashMap<>();
          entry.put("label", businessUnit);
          entry.put("value", String.valueOf(count));
          summary.add(entry);
        });
    Map<String, Object> page = new HashMap<>();
    page.put("teamUsers", rows.stream().skip((long) pageNo * pageSize).limit(pageSize)
        .collect(Collectors.toList()));
    page.put("summary", summary);
    page.put("totalEmployees", rows.size());
    return Reply.ok(page);
  }

  private static Map<String, Object> teamUser(Store.User user, Store.Team team) {
    Map<String, Object> row = place(team);
    row.put("name", user.name);
    row.put("email", user.name);
    row.put("firstName", user.firstName);
    row.put("lastName", user.lastName);
    row.put("employeeCode", user.employeeCode);
    row.put("contactNumber", user.contactNumber);
    row.put("role", user.role);
    row.put("level", user.level);
    row.put("location", user.location);
    row.put("dateOfJoining", user.dateOfJoining);
    row.put("reportingManager", user.reportingManager);
    row.put("isManager", team.managers.contains(user.name));
    return row;
  }

  /** The managers of the matching teams, except the user named by email. */
  @GetMapping("/all-managers")
  public Map<String, Object> managers(@RequestParam(required = false) String businessUnit,
      @RequestParam(required = false) String department,
      @RequestParam(required = false) String subDepartment,
      @RequestParam(required = false) String specificDepartment,
      @RequestParam(required = false) String email) {
    List<Map<String, Object>> managers = new ArrayList<>();
    teams(businessUnit, department, subDepartment, specificDepartment).forEach(team ->
        store.usersNamed(team.managers).stream().filter(user -> !user.name.equals(email))
            .forEach(user -> {
              Map<String, Object> manager = basic(user);
              manager.put("specificDepartment", team.cn);
              managers.add(manager);
            }));
    return Reply.ok(managers);
  }

  @GetMapping("/hierarchy")
  public Map<String, Object> hierarchy(@RequestParam String cn) {
    return Reply.ok(store.teamsOf(cn).stream().map(team -> {
      Map<String, Object> row = place(team);
      row.put("isManager", team.managers.contains(cn));
      return row;
    }).collect(Collectors.toList()));
  }

  /** The managers of the caller's teams. */
  @GetMapping("/manager-detail")
  public Map<String, Object> managerDetail(@RequestAttribute(AuthServerStub.CALLER) Store.User caller) {
    return basics(store.teamsOf(caller.name).stream().flatMap(team -> team.managers.stream())
        .filter(name -> !name.equals(caller.name)));
  }

  @GetMapping("/user-search-name")
  public Map<String, Object> searchByName(@RequestParam String name, @RequestParam String ou) {
    return basics(store.users.values().stream()
        .filter(user -> ou.equals(user.ou) && user.nameContains(name)).map(user -> user.name));
  }

  /** The members of the teams that username manages. */
  @GetMapping("/users-under")
  public Map<String, Object> usersUnder(@RequestParam String username) {
    return Reply.ok(store.teamsOf(username).stream()
        .filter(team -> team.managers.contains(username))
        .flatMap(team -> team.allMembers.stream()).filter(name -> !name.equals(username))
        .distinct().collect(Collectors.toList()));
  }

  @PostMapping("/multiple-team-users")
  public Map<String, Object> users(@RequestBody List<String> cns) {
    return basics(cns.stream());
  }

  @GetMapping("/users-under-sd")
  public Map<String, Object> usersOfTeams(@RequestParam(required = false) String businessUnit,
      @RequestParam(required = false) String department,
      @RequestParam(required = false) String subDepartment,
      @RequestParam(required = false) String specificDepartment) {
    return basics(teams(businessUnit, department, subDepartment, specificDepartment)
        .flatMap(team -> team.people().stream()));
  }

  @GetMapping("/user-basic")
  public Map<String, Object> hierarchyUsers() {
    return basics(store.users.values().stream().filter(user -> "hierarchy-users".equals(user.ou))
        .map(user -> user.name));
  }

  @GetMapping({"/sd-details", "/all-team"})
  public Map<String, Object> teamDetails() {
    return details(teams(null, null, null, null));
  }

  @GetMapping("/spec-department-by-cn")
  public Map<String, Object> teamDetails(@RequestParam String cn) {
    return details(teams(null, null, null, cn));
  }

  @GetMapping("/team-by-member")
  public Map<String, Object> teamsOfMember(@RequestParam String username) {
    return details(store.teamsOf(username).stream());
  }

  @GetMapping("/team")
  public Map<String, Object> team(@RequestParam(required = false) String businessUnit,
      @RequestParam(required = false) String department,
      @RequestParam(required = false) String subDepartment,
      @RequestParam(required = false) String specificDepartment) {
    return teams(businessUnit, department, subDepartment, specificDepartment).findFirst()
        .map(team -> Reply.ok(detail(team)))
        .orElseGet(() -> Reply.fail("No such specific department " + specificDepartment));
  }

  @PostMapping("/team-users")
  public Map<String, Object> teamMembers(@RequestBody List<String> cns) {
    return Reply.ok(cns.stream().map(store.teams::get).filter(Objects::nonNull).map(team -> {
      Map<String, Object> row = new HashMap<>();
      row.put("team", team.cn);
      row.put("members", team.allMembers);
      row.put("managers", team.managers);
      return row;
    }).collect(Collectors.toList()));
  }

  @PostMapping("/teams-user")
  public Map<String, Object> teamsOfUsers(@RequestBody List<String> users) {
    return Reply.ok(users.stream().map(user -> {
      Map<String, Object> row = new HashMap<>();
      row.put("user", user);
      row.put("teams", store.teamsOf(user).stream().map(team -> team.cn)
          .collect(Collectors.toList()));
      return row;
    }).collect(Collectors.toList()));
  }

  private Stream<Store.Team> teams(String businessUnit, String department, String subDepartment,
      String cn) {
    return store.teams.values().stream()
        .filter(team -> team.matches(businessUnit, department, subDepartment, cn));
  }

  private Map<String, Object> details(Stream<Store.Team> teams) {
    return Reply.ok(teams.map(TeamController::detail).collect(Collectors.toList()));
  }

  private static Map<String, Object> detail(Store.Team team) {
    Map<String, Object> row = place(team);
    row.put("managers", team.managers);
    row.put("members", team.allMembers);
    return row;
  }

  /** Where the team stands: its business unit, department, sub department and cn. */
  private static Map<String, Object> place(Store.Team team) {
    Map<String, Object> row = new HashMap<>();
    row.put("businessUnit", team.level(0));
    row.put("department", team.level(1));
    row.put("subDepartment", team.level(2));
    row.put("specificDepartment", team.cn);
    return row;
  }

  private Map<String, Object> basics(Stream<String> names) {
    return Reply.ok(store.usersNamed(names.collect(Collectors.toList())).stream()
        .map(TeamController::basic).collect(Collectors.toList()));
  }

  private static Map<String, Object> basic(Store.User user) {
    Map<String, Object> row = new HashMap<>();
    row.put("name", user.name);
    row.put("firstName", user.firstName);
    row.put("lastName", user.lastName);
    row.put("contactNumber", user.contactNumber);
    return row;
  }
}
