/*
 * Keeps users keyed by name, groups as a list, teams keyed by cn, and tokens keyed by a random
 * UUID; the controllers and the token interceptor all share this one instance. Groups list a user
 * by dn ("cn=<name>,ou=<ou>"), while teams, reporting managers and tokens use the bare name. For
 * that reason rename rewrites all four places, and delete drops the user from groups, teams and
 * tokens. tokenUser gives null for an unknown token, and also for a token whose user no longer
 * exists. Clash checks compare names and only non-empty contact numbers and employee codes.
 */
package authserver.stub;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the auth server: its in-memory store of users, groups, teams and tokens, seeded
 * from seed.json at start. Every request works on this store; nothing is written to disk.
 */
@Component
public class Store {

  static final String USER_EXISTS = "Email, mobile number or employee code already exists";
  static final String NO_USER = "No such user with the cn exists";

  public static class User {
    public String name;
    public String firstName;
    public String lastName;
    public String ou;
    public String role;
    public String location;
    public String contactNumber;
    public String dateOfJoining;
    public String employeeCode;
    public String level;
    public String reportingManager;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String password;

    /** The user as a group member: "cn=<name>,ou=<ou>". */
    String dn() {
      return "cn=" + name + ",ou=" + ou;
    }

    boolean nameContains(String text) {
      String lower = text.toLowerCase();
      return (firstName + " " + lastName).toLowerCase().contains(lower) || name.contains(lower);
    }
  }

  public static class Group {
    public String cn;
    public String ou;
    public List<String> objectClass = new ArrayList<>();
    public List<String> permissions = new ArrayList<>();
    public List<String> members = new ArrayList<>();
  }

  /** A specific department; ou is "ou=<sub department>,ou=<department>,ou=<business unit>". */
  public static class Team {
    public String cn;
    public String ou;
    public List<String> allMembers = new ArrayList<>();
    public List<String> managers = new ArrayList<>();

    /** Level 0 is the business unit, 1 the department, 2 the sub department; "" when absent. */
    String level(int index) {
      List<String> levels = new ArrayList<>();
      for (String part : ou.split(",")) {
        levels.add(0, part.substring(part.indexOf('=') + 1));
      }
      return index < levels.size() ? levels.get(index) : "";
    }

    /** Each empty or null argument matches any value. */
    boolean matches(String businessUnit, String department, String subDepartment, String cn) {
      return same(businessUnit, level(0)) && same(department, level(1))
          && same(subDepartment, level(2)) && same(cn, this.cn);
    }

    boolean has(String user) {
      return allMembers.contains(user) || managers.contains(user);
    }

    @JsonIgnore
    List<String> people() {
      List<String> people = new ArrayList<>(managers);
      allMembers.stream().filter(member -> !people.contains(member)).forEach(people::add);
      return people;
    }

    private static boolean same(String wanted, String value) {
      return wanted == null || wanted.isEmpty() || wanted.equals(value);
    }
  }

  public static class Seed {
    public List<User> users;
    public List<Group> groups;
    public List<Team> teams;
  }

  private static class Token {
    String user;
    final String clientId;

    Token(String user, String clientId) {
      this.user = user;
      this.clientId = clientId;
    }
  }

  final Map<String, User> users = new LinkedHashMap<>();
  final List<Group> groups;
  final Map<String, Team> teams = new LinkedHashMap<>();
  private final Map<String, Token> tokens = new HashMap<>();

  public Store(ObjectMapper objectMapper) throws IOException {
    Seed seed = objectMapper.readValue(new ClassPathResource("seed.json").getInputStream(), Seed.class);
    seed.users.forEach(user -> users.put(user.name, user));
    groups = new ArrayList<>(seed.groups);
    seed.teams.forEach(team -> teams.put(team.cn, team));
  }

  String issueToken(String user, String clientId) {
    String token = UUID.randomUUID().toString();
    tokens.put(token, new Token(user, clientId));
    return token;
  }

  User tokenUser(String token) {
    Token found = tokens.get(token);
    return found == null ? null : users.get(found.user);
  }

  String tokenClient(String token) {
    return tokens.get(token).clientId;
  }

  boolean revoke(String token) {
    return tokens.remove(token) != null;
  }

  int revokeAll(String user) {
    int before = tokens.size();
    tokens.values().removeIf(token -> token.user.equals(user));
    return before - tokens.size();
  }

  /** True when another user than the one named except has the email, mobile or employee code. */
  boolean clashes(User user, String except) {
    return users.values().stream().filter(other -> !other.name.equals(except)).anyMatch(other ->
        other.name.equals(user.name) || sameValue(other.contactNumber, user.contactNumber)
            || sameValue(other.employeeCode, user.employeeCode));
  }

  private static boolean sameValue(String a, String b) {
    return a != null && !a.isEmpty() && a.equals(b);
  }

  List<String> groupsOf(User user) {
    return groups.stream().filter(group -> group.members.contains(user.dn()))
        .map(group -> group.cn).collect(Collectors.toList());
  }

  /** Renames a user and moves them to another ou, everywhere the store names them. */
  void rename(User user, String newName, String newOu) {
    String oldName = user.name;
    String oldDn = user.dn();
    users.remove(oldName);
    user.name = newName;
    user.ou = newOu;
    users.put(newName, user);
    groups.forEach(group -> Collections.replaceAll(group.members, oldDn, user.dn()));
    teams.values().forEach(team -> {
      Collections.replaceAll(team.allMembers, oldName, newName);
      Collections.replaceAll(team.managers, oldName, newName);
    });
    users.values().stream().filter(other -> oldName.equals(other.reportingManager))
        .forEach(other -> other.reportingManager = newName);
    tokens.values().stream().filter(token -> token.user.equals(oldName))
        .forEach(token -> token.user = newName);
  }

  User delete(String name) {
    User user = users.remove(name);
    if (user != null) {
      groups.forEach(group -> group.members.remove(user.dn()));
      teams.values().forEach(team -> {
        team.allMembers.remove(name);
        team.managers.remove(name);
      });
      revokeAll(name);
    }
    return user;
  }

  List<Team> teamsOf(String user) {
    return teams.values().stream().filter(team -> team.has(user)).collect(Collectors.toList());
  }

  List<User> usersNamed(List<String> names) {
    return names.stream().distinct().map(users::get).filter(Objects::nonNull)
        .collect(Collectors.toList());
  }
}
