{"2001": "Pageview", "2002": "Purchase"}
