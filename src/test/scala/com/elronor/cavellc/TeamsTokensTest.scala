package com.elronor.cavellc {

  import com.elronor.cavellc.Stand._
  import com.elronor.cavellc.models._
  import org.junit.Assert._
  import org.junit.Test

  import scala.concurrent.ExecutionContext.Implicits.global

  class TeamsTokensTest {
    private val teams = client().teams
    private val tokens = client().tokens

    @Test def teamCreateListGetMembersDelete(): Unit = {
      val org = newOrganization()
      val (email, team) = (unique("dev") + "@example.com", "web ops")
      val member = signup(email)
      assertEquals(Team(team), await(teams.postOrganizationsByOrg(org, team)))
      assertEquals(Seq(Team(team)), await(teams.getOrganizationsByOrganization(org)))
      assertEquals(Team(team), await(teams.getOrganizationsByOrganizationAndTeam(org, team)))
      await(teams.postOrganizationsAndUsersByOrganizationAndTeam(org, team, email, Role.Member))
      assertEquals(Seq(UserTeam(team, Role.Member)), await(member.users.getOrganizationsAndTeamsByName(org)))
      await(teams.patchOrganizationsAndUsersByOrganizationAndTeamAndEmail(org, team, email, Role.Admin))
      assertEquals(Seq(Member(User(email, "Ann", "Lee"), Role.Admin)), await(teams.getOrganizationsAndUsersByOrganizationAndTeam(org, team)))
      await(teams.deleteOrganizationsAndUsersByOrganizationAndTeamAndEmail(org, team, email))
      assertEquals(Nil, await(member.users.getOrganizationsAndTeamsByName(org)))
      await(teams.deleteOrganizationsAndMetricNamesByOrganizationNameAndTeamNameAndMetric(org, team, "cpu"))
      await(tokens.postOrganizationsAndTeamsByOrganizationAndTeam(org, team, "deploys"))
      await(teams.deleteOrganizationsByOrganizationAndTeam(org, team))
      assertEquals(404, status(teams.getOrganizationsByOrganizationAndTeam(org, team)))
      assertEquals(Nil, await(tokens.getOrganizationsByOrganization(org)))
    }

    @Test def organizationAndTeamTokens(): Unit = {
      val org = newOrganization()
      await(teams.postOrganizationsByOrg(org, "db"))
      val own = await(tokens.postOrganizationsByOrganization(org, "collector"))
      val teamToken = await(tokens.postOrganizationsAndTeamsByOrganizationAndTeam(org, "db", "agent"))
      assertEquals("collector", own.description)
      assertNotEquals(own.value, teamToken.value)
      assertEquals(own, await(tokens.getOrganizationsByOrganizationAndId(org, own.id)))
      assertEquals(teamToken, await(tokens.getOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", teamToken.id)))
      assertEquals(Seq(teamToken), await(tokens.getOrganizationsAndTeamsByOrganizationAndTeam(org, "db")))
      assertEquals(Seq(own, teamToken), await(tokens.getOrganizationsByOrganization(org)))
      await(tokens.deleteOrganizationsByOrganizationAndId(org, own.id))
      await(tokens.deleteOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", teamToken.id))
      assertEquals(404, status(tokens.getOrganizationsByOrganizationAndId(org, own.id)))
      assertEquals(404, status(tokens.getOrganizationsAndTeamsByOrganizationAndTeamAndId(org, "db", teamToken.id)))
    }
  }
}
