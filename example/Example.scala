/*
 * Runs one round against the service at the first argument, or localhost:9000: it creates a
 * timestamped organization, posts four cpu points, reads them back as 60-second means for
 * host:web1 and prints each one. The WS client is closed even if a step fails or the 10-second
 * wait runs out.
 */
package com.elronor.cavellc {

  import com.elronor.cavellc.models._
  import org.joda.time.DateTime

  import scala.concurrent.Await
  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent.duration._

  object Example {
    def main(args: Array[String]): Unit = {
      val ws = new play.api.libs.ws.ning.NingWSClient(new com.ning.http.client.AsyncHttpClientConfig.Builder().build())
      val client = new Client(ws, args.headOption.getOrElse("http://localhost:9000"))
      val org = "example-" + System.currentTimeMillis
      // Point i is 30·i seconds old, so 1.5 is now, 2.5 is 30 s ago, 4.0 is 60 s ago and 6.0 is 90
      // s ago.
      val points = Seq(1.5, 2.5, 4.0, 6.0).zipWithIndex.map { case (v, i) => Metric("cpu", Some(Map("host" -> "web1")), DateTime.now.minusSeconds(30 * i), v) }
      try Await.result(for {
        _ <- client.organizations.post(org, "ops@example.com", "http://example.com")
        _ <- client.metrics.postOrganizationsByOrganization(org, points)
        bulk <- client.metrics.getOrganizationsByOrganization(org, "cpu", Some("host:web1"), Aggregator.Mean, 60)
      } yield bulk.metrics.foreach(println), 10.seconds)
      finally ws.close()
    }
  }
}
