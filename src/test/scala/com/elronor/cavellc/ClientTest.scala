/*
 * JUnit tests that drive a real Client over HTTP against stubs.StubServer, one test per area:
 * accounts, organizations, teams, tokens, alerts and metrics. The server lives in the companion
 * object, so all test instances share one server and its data. Each test therefore makes its own
 * names with `unique` instead of cleaning up. Bare calls go through `c`, a client with no token,
 * unless `signup` supplies a signed-in one. `await` blocks on each Future, and `status` turns an
 * expected failure into its HTTP code for assertions.
 */
package com.elronor.cavellc {

  import com.elronor.cavellc.models._
  import org.joda.time.DateTime
  import org.junit.Assert._
  import org.junit.Test

  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.duration._
  import scala.concurrent.{Await, Future}

  /**
   * JUnit builds a new ClientTest for every test method, so the server and WS client are kept here
   * to be created once. Port 0 lets the system pick a free port, which `client` reads back through
   * server.port.
   */
  object ClientTest {
    val server = new stubs.StubServer(0)
    val ws = new play.api.libs.ws.ning.NingWSClient(new com.ning.http.client.AsyncHttpClientConfig.Builder().build())
  }

  /** Each job through a real Client against the stand-in server. */
  class ClientTest {
    import ClientTest._
    /**
     * Every client targets the same server; a Some token adds the Bearer header to all its calls.
     */
    private def client(token: Option[String] = None) = new Client(ws, s"http://localhost:${server.port}", token)
    /**
     * import c._ brings this tokenless client's users, organizations, teams, tokens, alerts and
     * metrics into scope, so bare calls such as organizations.post go without Authorization.
     */
    private val c = client()
    import c._

    /**
     * The nanoTime suffix keeps names distinct across tests and runs against the shared server.
     */
    private def unique(prefix: String) = s"$prefix-${System.nanoTime}"
    /**
     * Blocks for at most 10 seconds. A timeout throws TimeoutException and a failed Future
     * rethrows its exception, either of which fails the test.
     */
    private def await[T](f: Future[T]): T = Await.result(f, 10.seconds)
    /**
     * f is by-name, so the Future is created inside the try. Any success counts as 200 whatever
     * the real 2xx code was, and a FailedRequest gives its status, e.g. 404. Any other exception,
     * such as a timeout or a JSON read error, propagates.
     */
    private def status(f: => Future[_]): Int = try { await(f); 200 } catch { case FailedRequest(s, _) => s }
    /**
     * Order matters: server.mail(email) holds the last token mailed to that address, which exists
     * only after postRegister, and confirm must come before login. The fixed names Ann Lee and the
     * password "secret" are what later assertions expect. Returns a new Client carrying the login
     * token.
     */
    private def signup(email: String) = {
      await(users.postRegister(email))
      await(users.postConfirm("Ann", "Lee", "secret", server.mail(email)))
      client(Some(await(users.postLogin(email, "secret")).token))
    }
    /**
     * Creates an organization through the tokenless client and returns its unique name for later
     * calls.
     */
    private def newOrganization() = { val name = unique("org"); await(organizations.post(name, "ops@example.com", "http://example.com")); name }

    @Test def signupLoginInfoUpdateSearchAndPasswordReset(): Unit = {
      val email = unique("ann") + "@example.com"
      val me = signup(email).users
      assertEquals(User(email, "Ann", "Lee"), await(me.getInfo()))
      assertEquals(User(email, "Ann", "Smith"), await(me.patchInfo(lastName = Some("Smith"))))
      assertEquals(Seq(User(email, "Ann", "Smith")), await(users.getSearch(email)))
      // The same request through the tokenless `users` is refused with 401, while `me` succeeded.
      assertEquals(401, status(users.getInfo()))
      await(users.postForgotPassword(email))
      // server.mail(email) now holds the reset token, having replaced the confirmation token sent
      // to the same address.
      await(users.postResetPassword("new", server.mail(email)))
      // After the reset the old password is refused with 401, and only "new" logs in.
      assertEquals(401, status(users.postLogin(email, "secret")))
      await(users.postLogin(email, "new"))
    }

    @Test def organizationCreateGetUpdateMembersDelete(): Unit = {
      // The space in the name checks that call encodes it as %20 in every path that carries it.
      val name = unique("acme corp")
      val created = Organization(name, "ops@acme.test", "http://acme.test/hook")
      await(organizations.post(name, created.email, created.notificationUrl))
      // Only email is given; notificationUrl stays None and is dropped from the body, so the next
      // get still shows the original hook URL.
      await(organizations.patchByName(name, email = Some("new@acme.test")))
      assertEquals(created.copy(email = "new@acme.test"), await(organizations.getByName(name)))
      val email = unique("member") + "@example.com"
      val member = signup(email)
      await(organizations.postUsersByName(name, email, Role.Member))
      assertEquals(Seq(Member(User(email, "Ann", "Lee"), Role.Member)), await(organizations.getUsersByName(name)))
      await(organizations.patchUsersByNameAndEmail(name, email, Role.Admin))
      // The member sees the organization through its own token, with the role just patched.
      assertEquals(Seq(UserOrganization(name, Role.Admin)), await(member.users.getOrganizations()))
      await(organizations.deleteUsersByNameAndEmail(name, email))
      assertEquals(Nil, await(member.users.getOrganizations()))
      await(organizations.deleteByName(name))
      assertEquals(404, status(organizations.getByName(name)))
    }

    @Test def teamsAndTheirMembers(): Unit = {
      // The team name also holds a space, so team paths are encoded the same way.
      val (org, email, team) = (newOrganization(), unique("dev") + "@example.com", "web ops")
      val member = signup(email)
      await(teams.postOrganizationsByOrg(org, team))
      assertEquals(Seq(Team(team)), await(teams.getOrganizationsByOrganization(org)))
      assertEquals(Team(team), await(teams.getOrganizationsByOrganizationAndTeam(org, team)))
      await(teams.postOrganizationsAndUsersByOrganizationAndTeam(org, team, email, Role.Member))
      assertEquals(Seq(Member(User(email, "Ann", "Lee"), Role.Member)), await(teams.getOrganizationsAndUsersByOrganizationAndTeam(org, team)))
      await(teams.patchOrganizationsAndUsersByOrganizationAndTeamAndEmail(org, team, email, Role.Admin))
      // The member's own view of the organization's teams reflects the Admin role.
      assertEquals(Seq(UserTeam(team, Role.Admin)), await(member.users.getOrganizationsAndTeamsByName(org)))
      await(teams.deleteOrganizationsAndUsersByOrganizationAndTeamAndEmail(org, team, email))
      assertEquals(Nil, await(member.users.getOrganizationsAndTeamsByName(org)))
      await(teams.deleteOrganizationsByOrganizationAndTeam(org, team))
      assertEquals(404, status(teams.getOrganizationsByOrganizationAndTeam(org, team)))
    }

    @Test def organizationAndTeamTokens(): Unit = {
      val org = newOrganization()
      await(teams.postOrganizationsByOrg(org, "db"))
      val own = await(tokens.postOrganizationsByOrganization(org, "collector"))
      val ofTeam = await(tokens.postOrganizationsAndTeamsByOrganizationAndTeam(org, "db", "agent"))
      assertEquals(own, await(tokens.getOrganizationsByOrganizationAndId(org, own.id)))
      assertEquals(ofTeam, await(tokens.getOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", ofTeam.id)))
      assertEquals(Seq(ofTeam), await(tokens.getOrganizationsAndTeamsByOrganizationAndTeam(org, "db")))
      // The organization listing holds its own token and the team's, own first, while the team
      // listing above holds only the team's.
      assertEquals(Seq(own, ofTeam), await(tokens.getOrganizationsByOrganization(org)))
      await(tokens.deleteOrganizationsByOrganizationAndId(org, own.id))
      await(tokens.deleteOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", ofTeam.id))
      assertEquals(404, status(tokens.getOrganizationsByOrganizationAndId(org, own.id)))
      assertEquals(Nil, await(tokens.getOrganizationsByOrganization(org)))
    }

    @Test def organizationAlerts(): Unit = {
      val org = newOrganization()
      val first = await(alerts.postOrganizationsByOrganization(org, "cpu", true, "5m", "cpu > 90", Some("http://wiki"), Some(Map("pager" -> "ops"))))
      val second = await(alerts.postOrganizationsByOrganization(org, "disk", true, "1m", "disk > 95"))
      val third = await(alerts.postOrganizationsByOrganization(org, "mem", false, "1h", "mem > 80"))
      assertEquals(Seq(first, second, third), await(alerts.getOrganizationsByOrganization(org)))
      // offset 1 skips `first` and limit 1 keeps one alert, so only `second` comes back.
      assertEquals(Seq(second), await(alerts.getOrganizationsByOrganization(org, limit = 1, offset = 1)))
      // Only enabled is sent; the other fields keep their values, as the next assertion checks.
      await(alerts.patchOrganizationsByOrganizationAndId(org, first.id, enabled = Some(false)))
      assertEquals(first.copy(enabled = false), await(alerts.getOrganizationsByOrganizationAndId(org, first.id)))
      await(alerts.deleteOrganizationsByOrganizationAndId(org, first.id))
      assertEquals(404, status(alerts.getOrganizationsByOrganizationAndId(org, first.id)))
    }

    @Test def teamAlertsAreKeptApart(): Unit = {
      val org = newOrganization()
      await(teams.postOrganizationsByOrg(org, "db"))
      val alert = await(alerts.postOrganizationsAndTeamsByOrganizationAndTeam(org, "db", "slow", true, "5m", "latency > 2"))
      assertEquals(Seq(alert), await(alerts.getOrganizationsAndTeamsByOrganizationAndTeam(org, "db")))
      // An alert made for the team does not appear in the organization's own list.
      assertEquals(Nil, await(alerts.getOrganizationsByOrganization(org)))
      await(alerts.patchOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", alert.id, period = Some("1m")))
      assertEquals(alert.copy(period = "1m"), await(alerts.getOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", alert.id)))
      await(alerts.deleteOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", alert.id))
      assertEquals(404, status(alerts.getOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", alert.id)))
    }

    /**
     * Time base for all metric points: 1700000040000 ms divides evenly by 120000. at(0) therefore
     * starts both a 60-second and a 120-second bucket, and the bucket times in the assertions are
     * round offsets from it.
     */
    private def at(seconds: Int) = new DateTime(1700000040000L + seconds * 1000L)
    /**
     * Every point is tagged with a host, "a" unless another is given.
     */
    private def point(name: String, seconds: Int, value: Double, host: String = "a") = Metric(name, Some(Map("host" -> host)), at(seconds), value)
    /**
     * The expected reply: one MetricData per (seconds, value) pair, in the given order.
     */
    private def bulk(values: (Int, Double)*) = MetricDataBulk(values.map { case (s, v) => MetricData(at(s), v) })

    @Test def organizationMetrics(): Unit = {
      val org = newOrganization()
      // cpu gets 10 at 0 s and 30 at 10 s (host a), 50 at 70 s (host b), then 70 at 130 s and 40
      // at 140 s (host a); mem has no tags.
      val points = Seq(point("cpu", 0, 10), point("cpu", 10, 30), point("cpu", 70, 50, "b"), point("cpu", 130, 70), point("cpu", 140, 40), Metric("mem", None, at(0), 1))
      await(metrics.postOrganizationsByOrganization(org, points))
      assertEquals(Seq(MetricInfo("cpu", Seq("host")), MetricInfo("mem", Nil)), await(metrics.getOrganizationsAndMetricNamesByOrganization(org)))
      // Mean per 60 s: bucket 0 averages 10 and 30 to 20, bucket 60 holds 50, and bucket 120
      // averages 70 and 40 to 55. limit 2 keeps the last two, 60 → 50 and 120 → 55.
      assertEquals(bulk(60 -> 50, 120 -> 55), await(metrics.getOrganizationsByOrganization(org, "cpu", aggregator = Aggregator.Mean, period = 60, limit = 2)))
      // host:a drops the 70 s point and start at(5) drops the 0 s one. The sums are 30 in bucket 0
      // and 70 + 40 = 110 in bucket 120.
      assertEquals(bulk(0 -> 30, 120 -> 110), await(metrics.getOrganizationsByOrganization(org, "cpu", Some("host:a"), Aggregator.Sum, 60, Some(at(5)))))
      // Among points in [0 s, 130 s), only 50 at 70 s is above 35, counted in the single
      // 120-second bucket at 0. The 130 s point falls on the excluded end.
      assertEquals(bulk(0 -> 1), await(metrics.getOrganizationsAndCheckMetricsByOrganization(org, "cpu > 35", at(0), Some(at(130)), Some(120))))
      await(organizations.deleteMetricNamesByNameAndMetric(org, "cpu"))
      assertEquals(Seq(MetricInfo("mem", Nil)), await(metrics.getOrganizationsAndMetricNamesByOrganization(org)))
      // After deleting the cpu names, a Count query finds no points and returns an empty bulk.
      assertEquals(bulk(), await(metrics.getOrganizationsByOrganization(org, "cpu", aggregator = Aggregator.Count, period = 60)))
    }

    @Test def teamMetricsStayInTheTeam(): Unit = {
      val org = newOrganization()
      await(teams.postOrganizationsByOrg(org, "db"))
      await(metrics.postOrganizationsAndTeamsByOrganizationAndTeam(org, "db", Seq(point("qps", 0, 5), point("qps", 20, 9))))
      // Points posted to the team are absent from the organization's own metric names.
      assertEquals(Nil, await(metrics.getOrganizationsAndMetricNamesByOrganization(org)))
      assertEquals(Seq(MetricInfo("qps", Seq("host"))), await(metrics.getOrganizationsAndTeamsAndMetricNamesByOrganizationAndTeam(org, "db")))
      // Both qps points fall in bucket 0, and the Max of 5 and 9 is 9.
      assertEquals(bulk(0 -> 9), await(metrics.getOrganizationsAndTeamsByOrganizationAndTeam(org, "db", "qps", None, Aggregator.Max, 60)))
      // Only the value 5 is below 6, giving a count of 1 in bucket 0.
      assertEquals(bulk(0 -> 1), await(metrics.getOrganizationsAndTeamsAndCheckMetricsByOrganizationAndTeam(org, "db", "qps < 6", at(0))))
      await(teams.deleteOrganizationsAndMetricNamesByOrganizationNameAndTeamNameAndMetric(org, "db", "qps"))
      assertEquals(Nil, await(metrics.getOrganizationsAndTeamsAndMetricNamesByOrganizationAndTeam(org, "db")))
    }
  }
}
