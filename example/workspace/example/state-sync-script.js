{"1001": "Pageview", "1002": "Purchase"}
