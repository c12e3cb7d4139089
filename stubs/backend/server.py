#!/usr/bin/env python3
"""Stand-in for the app's HTTP backend (every "<name>.ajx?<action>" call the app makes).

Members, sessions (a cookie), points, purchases and records live in memory; content comes from
data.json beside this file, with match and news days counted from today; images from img/.
member_code stands in for the SMS gateway too: it prints the code on this console.
Usage: python3 stubs/backend/server.py [port]   (port 0 takes a free one; the first line names it)
"""
import datetime
import json
import os
import random
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
TODAY = datetime.datetime.combine(datetime.date.today(), datetime.time())
LOCK = threading.Lock()
members, codes, sessions, trades = {}, {}, {}, set()


def now_ms():
    return int(time.time() * 1000)


def at(day, hhmm="00:00"):
    h, m = map(int, hhmm.split(":"))
    return TODAY + datetime.timedelta(days=day, hours=h, minutes=m)


def stamp(day, hhmm="00:00"):
    return {"time": int(at(day, hhmm).timestamp() * 1000)}


def page(items, q):
    count, number = int(q.get("count", 10)), int(q.get("page", 1))
    return items[(number - 1) * count:number * count]


def find(kind, pid):
    return next((x for x in DATA[kind] if str(x["id"]) == str(pid)), None)


def bought(member, btype, pid):
    return member is not None and (int(btype), int(pid)) in member["buys"]


def forecast(f, member, lookup=False):
    (name1, img1), (name2, img2) = (DATA["teams"][i] for i in f["teams"])
    result = ""
    if f["score"]:
        a, b = map(int, f["score"].split(":"))
        result = "3" if a > b else "1" if a == b else "0"
    return {"id": f["id"], "matchGroup": f["matchGroup"], "matchDate": stamp(f["day"], f["hour"]),
            "stars": f["stars"], "teamImg1": img1, "teamName1": name1, "teamImg2": img2, "teamName2": name2,
            "calculate": f["calculate"], "isRight": "1" if result and result in f["calculate"] else "0",
            "result": result, "score": f["score"], "point": f["point"], "isOpen": f.get("isOpen", 0),
            "lookup": 1 if lookup or bought(member, 1, f["id"]) else 0}


def forecasts(member, keep=lambda f: True):
    items = sorted((f for f in DATA["forecasts"] if keep(f)), key=lambda f: at(f["day"], f["hour"]), reverse=True)
    return [forecast(f, member) for f in items]


def settled(q):
    stars = int(q.get("stars", 0))
    return forecasts(None, lambda f: f["score"] and stars in (0, f["stars"]))


def rate(q, member, session):
    latest = settled(q)[:int(q.get("count", 100))]
    right = sum(f["isRight"] == "1" for f in latest)
    return {"res": {"right": right, "error": len(latest) - right}}


def news_detail(q, member, session):
    news = find("news", q.get("id"))
    return {"res": {"title": news["title"], "displayDate": stamp(news["day"], "09:00"), "content": news["content"]}}


def on_day(q):
    return lambda x: at(x["day"]).strftime("%Y-%m-%d") == q.get("sdate")


def group(g, member, lookup=False):
    return {"id": g["id"], "name": g["name"], "recommendIds": g["recommendIds"], "point": g["point"],
            "lookup": 1 if lookup or bought(member, 3, g["id"]) else 0}


def method(m, member, lookup=False):
    return {"id": m["id"], "title": m["title"], "point": m["point"],
            "lookup": 1 if lookup or bought(member, 2, m["id"]) else 0}


def purchases(member, btype, kind, show, q):
    """What the member bought of one type, newest first, each with the day it was paid."""
    rows = []
    for (t, pid), paid in sorted(member["buys"].items(), key=lambda b: -b[1]):
        if t == btype:
            rows.append(dict(show(find(kind, pid), member, True), payDate={"time": paid}))
    return {"res": {"datas": page(rows, q)}}


def record(member, name, recharge, ptype, remark="", point=0, giveaway=0, sysremark=""):
    member["recharge"].insert(0, {"name": name, "recharge": recharge, "rechargetDate": {"time": now_ms()},
                                  "ptype": ptype, "remark": remark, "point": point, "giveaway": giveaway,
                                  "sysflag": 1 if sysremark else 0, "sysremark": sysremark})


def check_code(q):
    code = codes.get(q.get("phone"))
    return code is not None and code == q.get("code")


def member_code(q, member, session):
    code = "%06d" % random.randint(0, 999999)
    codes[q.get("phone")] = code
    print("SMS to %s: code %s" % (q.get("phone"), code), flush=True)
    return {"success": 1, "res": "验证码已发送，请查收短信"}


def member_register(q, member, session):
    phone = q.get("phone")
    if phone in members:
        return {"success": 0, "res": "该手机号码已注册"}
    if not check_code(q):
        return {"success": 0, "res": "验证码错误"}
    del codes[phone]
    gift = DATA["welcomeGift"]
    members[phone] = {"password": q.get("password"), "agent": q.get("agent", ""), "point": gift["point"],
                      "vip": {}, "buys": {}, "spend": [], "recharge": []}
    record(members[phone], gift["remark"], 0, 1, giveaway=gift["point"], sysremark=gift["remark"])
    return {"success": 1, "res": "注册成功，赠送%d点" % gift["point"]}


def member_reset(q, member, session):
    phone = q.get("phone")
    if phone not in members:
        return {"success": 0, "res": "该手机号码未注册"}
    if not check_code(q):
        return {"success": 0, "res": "验证码错误"}
    del codes[phone]
    members[phone]["password"] = q.get("password")
    return {"success": 1, "res": "密码重置成功"}


def member_login(q, member, session):
    found = members.get(q.get("username"))
    if found is None or found["password"] != q.get("password"):
        return {"success": 0, "res": "手机号码或密码错误"}
    session["new"] = uuid.uuid4().hex
    sessions[session["new"]] = q.get("username")
    return {"success": 1, "res": "登录成功"}


def member_logout(q, member, session):
    sessions.pop(session.get("id"), None)
    return {"success": 1, "res": "已退出登录"}


def member_info(q, member, session):
    if member is None:
        return {"login": 0, "res": "请先登录"}
    valid = sorted((level, end) for level, end in member["vip"].items() if end > now_ms())
    return {"login": 1, "res": {"phone": session["phone"], "point": member["point"],
                                "vip": max([level for level, end in valid], default=0),
                                "vipList": [{"name": find("vipItems", level)["name"], "expireDate": {"time": end}}
                                            for level, end in valid]}}


BUYABLE = {1: ("forecasts", lambda f: "推荐：%s VS %s" % tuple(DATA["teams"][i][0] for i in f["teams"])),
           2: ("methods", lambda m: "方法：" + m["title"]), 3: ("groups", lambda g: "组合：" + g["name"])}


def buy_opera(q, member, session):
    btype = int(q.get("type", 0))
    kind, name = BUYABLE.get(btype, ("", None))
    item = find(kind, q.get("pid")) if kind else None
    if item is None:
        return {"login": 1, "success": 0, "res": "该项目不存在"}
    if bought(member, btype, item["id"]):
        return {"login": 1, "success": 0, "res": "您已购买过该项目"}
    if member["point"] < item["point"]:
        return {"login": 1, "success": 0, "res": "点数不足，请先购买点数"}
    member["point"] -= item["point"]
    member["buys"][(btype, item["id"])] = now_ms()
    member["spend"].insert(0, {"name": name(item), "pay": item["point"], "payDate": {"time": now_ms()},
                               "balance": member["point"]})
    return {"login": 1, "success": 1, "res": "购买成功，扣除%d点" % item["point"]}


def login_first(action):
    def guarded(q, member, session):
        return {"login": 0, "success": 0, "res": "请先登录"} if member is None else action(q, member, session)
    return guarded


def detail(kind, btype, show, refusal):
    def answer(q, member, session):
        item = find(kind, q.get("id"))
        if item is None or not bought(member, btype, item["id"]):
            return {"success": 0, "res": refusal}
        return {"success": 1, "res": show(item, member)}
    return answer


def rechargerecord_save(q, member, session):
    trade = q.get("result", "")
    if not trade or trade in trades:
        return {"success": 0, "res": "订单无效或已记录"}
    if q.get("ptype") == "1":
        item = find("rechargeItems", q.get("pid"))
        if item is None:
            return {"success": 0, "res": "充值项目不存在"}
        member["point"] += item["point"] + item["giveaway"]
        record(member, item["name"], item["price"], 1, point=item["point"], giveaway=item["giveaway"])
        res = "充值成功，获得%d点" % (item["point"] + item["giveaway"])
    else:
        item, months = find("vipItems", q.get("pid")), int(q.get("month", 1))
        if item is None:
            return {"success": 0, "res": "会员等级不存在"}
        start = max(now_ms(), member["vip"].get(item["id"], 0))
        member["vip"][item["id"]] = start + months * 30 * 86400000
        record(member, item["name"], item["price"] * months, 2, remark=item["name"])
        res = "开通成功：%s %d个月" % (item["name"], months)
    trades.add(trade)
    return {"success": 1, "res": res}


def price(kind):
    return lambda q, member, session: {"success": 1, "res": {k: find(kind, q.get("id"))[k] for k in ("name", "price")}}


ACTIONS = {
    "advert_list": lambda q, m, s: {"success": 1, "res": DATA["adverts"]},
    "comment_list": lambda q, m, s: {"success": 1, "res": DATA["comments"]},
    "version_info": lambda q, m, s: {"success": 1, "res": DATA["version"]},
    "version_pay": lambda q, m, s: {"success": 1, "res": DATA["pay"]},
    "member_code": member_code, "member_register": member_register, "member_reset": member_reset,
    "member_login": member_login, "member_logout": member_logout, "member_info": member_info,
    "recommend_list": lambda q, m, s: {"res": {"datas": page(forecasts(m), q)}},
    "recommend_list_date": lambda q, m, s: {"res": {"datas": page(forecasts(m, on_day(q))[::-1], q)}},
    "recommend_stars": lambda q, m, s: {"res": page(settled(q), q)},
    "recommend_rate": rate,
    "recommendgroup_list_date": lambda q, m, s: {"res": {"datas": page([group(g, m) for g in DATA["groups"] if on_day(q)(g)], q)}},
    "recommendgroup_detail": detail("groups", 3, lambda g, m: [forecast(find("forecasts", i), m, True)
                                                                for i in g["recommendIds"].split(",")], "请先购买该组合"),
    "buy_opera": login_first(buy_opera),
    "buy_list": login_first(lambda q, m, s: {"res": {"datas": page(m["spend"], q)}}),
    "buy_recommend_list": login_first(lambda q, m, s: purchases(m, 1, "forecasts", forecast, q)),
    "buy_recommendgroup_list": login_first(lambda q, m, s: purchases(m, 3, "groups", group, q)),
    "buy_method_list": login_first(lambda q, m, s: purchases(m, 2, "methods", method, q)),
    "method_list": lambda q, m, s: {"res": {"datas": page([method(x, m) for x in DATA["methods"]], q)}},
    "method_detail": detail("methods", 2, lambda x, m: {"title": x["title"], "content": x["content"]}, "请先购买该方法"),
    "news_list": lambda q, m, s: {"res": {"datas": page([
        {"id": n["id"], "title": n["title"], "displayDate": stamp(n["day"], "09:00"), "descript": n["descript"],
         "img": n["img"]} for n in DATA["news"] if str(n["type"]) == q.get("type")], q)}},
    "news_detail": news_detail,
    "rechargerecord_records": login_first(lambda q, m, s: {"res": {"datas": page(m["recharge"], q)}}),
    "rechargeitem_list": lambda q, m, s: {"success": 1, "res": DATA["rechargeItems"]},
    "rechargeitem_detail": price("rechargeItems"),
    "rechargerecord_save": login_first(rechargerecord_save),
    "vipitem_list": lambda q, m, s: {"success": 1, "res": DATA["vipItems"]},
    "vipitem_detail": price("vipItems"),
}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if not url.path.endswith(".ajx"):
            return self.image(os.path.basename(url.path))
        pairs = parse_qsl(url.query, keep_blank_values=True)
        action = ACTIONS.get(pairs[0][0] if pairs else "")
        if action is None:
            return self.reply(404, "application/json", b'{"success":0,"res":"unknown action"}')
        cookie = dict(c.strip().split("=", 1) for c in self.headers.get("Cookie", "").split(";") if "=" in c)
        with LOCK:
            session = {"id": cookie.get("SID")}
            session["phone"] = sessions.get(session["id"])
            body = action(dict(pairs[1:]), members.get(session["phone"]), session)
        self.reply(200, "application/json;charset=utf-8", json.dumps(body, ensure_ascii=False).encode("utf-8"),
                   session.get("new"))

    def image(self, name):
        path = os.path.join(HERE, "img", name)
        if not os.path.isfile(path):
            return self.reply(404, "text/plain", b"not found")
        with open(path, "rb") as f:
            self.reply(200, "image/png", f.read())

    def reply(self, status, kind, body, sid=None):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        if sid:
            self.send_header("Set-Cookie", "SID=%s; Path=/" % sid)
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("listening on port %d" % server.server_address[1], flush=True)
    server.serve_forever()
