package com.elronor.cavellc {

  import com.elronor.cavellc.Stand._
  import com.elronor.cavellc.models._
  import org.junit.Assert._
  import org.junit.Test

  import scala.concurrent.ExecutionContext.Implicits.global

  class OrganizationsTest {
    private val organizations = client().organizations

    @Test def createGetUpdateDelete(): Unit = {
      val name = unique("acme corp")
      val created = Organization(name, "ops@acme.test", "http://acme.test/hook")
      assertEquals(created, await(organizations.post(name, created.email, created.notificationUrl)))
      assertEquals(created, await(organizations.getByName(name)))
      assertEquals(created.copy(email = "new@acme.test"), await(organizations.patchByName(name, email = Some("new@acme.test"))))
      assertEquals(created.copy(email = "new@acme.test"), await(organizations.getByName(name)))
      await(organizations.deleteMetricNamesByNameAndMetric(name, "cpu"))
      await(organizations.deleteByName(name))
      assertEquals(404, status(organizations.getByName(name)))
    }

    @Test def membersAddListRoleRemove(): Unit = {
      val name = newOrganization()
      val email = unique("member") + "@example.com"
      val member = signup(email)
      assertEquals(404, status(organizations.postUsersByName(name, "nobody@example.com", Role.Member)))
      await(organizations.postUsersByName(name, email, Role.Member))
      assertEquals(Seq(Member(User(email, "Ann", "Lee"), Role.Member)), await(organizations.getUsersByName(name)))
      await(organizations.patchUsersByNameAndEmail(name, email, Role.Admin))
      assertEquals(Seq(Member(User(email, "Ann", "Lee"), Role.Admin)), await(organizations.getUsersByName(name)))
      assertEquals(Seq(UserOrganization(name, Role.Admin)), await(member.users.getOrganizations()))
      await(organizations.deleteUsersByNameAndEmail(name, email))
      assertEquals(Nil, await(organizations.getUsersByName(name)))
      assertEquals(Nil, await(member.users.getOrganizations()))
    }

    @Test def unknownOrganizationIsNotFound(): Unit = {
      assertEquals(404, status(organizations.getByName("no such org")))
      assertEquals(404, status(organizations.getUsersByName("no such org")))
    }
  }
}
