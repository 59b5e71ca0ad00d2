#!/usr/bin/env python3
"""Stand-in for the URA PRIVANOR server, for running and testing this back end on one machine.

It is not the URA's server: it keeps invoices, credit note applications and goods in memory only,
and does the work of the calls T108, T109, T110, T111, T127, T130 and T131 on them.

    python3 stubs/ura_server.py [port]      (127.0.0.1, port 9880 by default; 0 picks a free one)

It answers POST on any path with the envelope the services send: data.content is Base64 of UTF-8
JSON (T127's reply is gzip-compressed first, with zipCode "1"), and returnStateInfo says "00" and
"SUCCESS", or "99" and why the call failed.
"""
import base64
import gzip
import itertools
import json
import sys
from datetime import datetime
from decimal import Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock


class Refused(Exception):
    """A call that fails: its message goes back as returnMessage."""


invoices = {}        # invoiceNo -> invoice
applications = []    # credit note applications, oldest first
goods = {}           # goodsCode -> goods item
numbers = itertools.count(1)
lock = Lock()


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def contains(value, wanted):
    return not wanted or wanted in (value or "")


def page(records, query):
    """One page of records by pageNo and pageSize, as T111 and T127 answer them."""
    try:
        page_no, page_size = int(query.get("pageNo") or 1), int(query.get("pageSize") or 10)
    except ValueError:
        raise Refused("pageNo and pageSize must be whole numbers")
    if page_no < 1 or page_size < 1:
        raise Refused("pageNo and pageSize must be at least 1")
    start = (page_no - 1) * page_size
    return {"page": {"pageNo": page_no, "pageSize": page_size, "totalSize": len(records),
                     "pageCount": -(-len(records) // page_size)},
            "records": records[start:start + page_size]}


def t109(invoice, info):
    basic = invoice["basicInformation"] = invoice.get("basicInformation") or {}
    n = next(numbers)
    basic["invoiceNo"] = "%011d" % (32000000000 + n)
    basic["invoiceId"] = "%018d" % (900000000000000000 + n)
    basic["deviceNo"] = info.get("deviceNo")
    invoices[basic["invoiceNo"]] = invoice
    return invoice


def t108(query, info):
    invoice = invoices.get(query.get("invoiceNo"))
    if invoice is None:
        raise Refused("invoiceNo %s does not exist" % query.get("invoiceNo"))
    return invoice


def t110(application, info):
    if application.get("oriInvoiceNo") not in invoices:
        raise Refused("oriInvoiceNo %s does not exist" % application.get("oriInvoiceNo"))
    application["referenceNo"] = "%012d" % (240000000000 + next(numbers))
    application["approveStatus"] = "102"
    application["applicationTime"] = now()
    applications.append(application)
    return {"referenceNo": application["referenceNo"]}


def t111(query, info):
    records = [{"referenceNo": a["referenceNo"], "oriInvoiceNo": a.get("oriInvoiceNo"),
                "approveStatus": a["approveStatus"], "applicationTime": a["applicationTime"],
                "grossAmount": (a.get("summary") or {}).get("grossAmount"), "currency": a.get("currency")}
               for a in applications
               if all(not query.get(k) or a.get(k) == query[k]
                      for k in ("referenceNo", "oriInvoiceNo", "approveStatus"))]
    return page(records, query)


def t130(lines, info):
    failed = []
    for line in lines:
        code, operation = line.get("goodsCode"), line.get("operationType")
        if operation == "101" and code in goods:
            failed.append({"goodsCode": code, "returnCode": "99", "returnMessage": "goodsCode already exists"})
        elif operation == "102" and code not in goods:
            failed.append({"goodsCode": code, "returnCode": "99", "returnMessage": "goodsCode does not exist"})
        elif operation == "101":
            goods[code] = dict(line, id=str(next(numbers)), stock="0")
        elif operation == "102":
            goods[code] = dict(line, id=goods[code]["id"], stock=goods[code]["stock"])
        else:
            failed.append({"goodsCode": code, "returnCode": "99", "returnMessage": "operationType must be 101 or 102"})
    return failed


def t127(query, info):
    fields = ("id", "goodsCode", "goodsName", "measureUnit", "unitPrice", "currency", "commodityCategoryId", "stock")
    records = [{f: g.get(f) for f in fields} for g in goods.values()
               if contains(g.get("goodsCode"), query.get("goodsCode"))
               and contains(g.get("goodsName"), query.get("goodsName"))]
    return page(records, query)


def t131(stock, info):
    operation = (stock.get("goodsStockIn") or {}).get("operationType")
    if operation not in ("101", "102"):
        raise Refused("operationType must be 101 or 102")
    failed = []
    for line in stock.get("goodsStockInItem") or []:
        code, goods_id = line.get("goodsCode"), line.get("commodityGoodsId")
        item = goods.get(code) or next((g for g in goods.values() if goods_id and g["id"] == goods_id), None)
        try:
            quantity = Decimal(line.get("quantity"))
        except (InvalidOperation, TypeError):
            quantity = None
        if item is None or quantity is None:
            failed.append({"goodsCode": code or goods_id, "returnCode": "99",
                           "returnMessage": "goods not found" if item is None else "quantity is not a number"})
            continue
        change = quantity if operation == "101" else -quantity
        item["stock"] = str(Decimal(item["stock"]) + change)
    return failed


CALLS = {"T108": t108, "T109": t109, "T110": t110, "T111": t111, "T127": t127, "T130": t130, "T131": t131}


def answer(envelope):
    """The reply envelope for one request envelope."""
    info = envelope.get("globalInfo") or {}
    code = info.get("interfaceCode")
    zipped = code == "T127"
    content, state = None, ("00", "SUCCESS")
    try:
        if code not in CALLS:
            raise Refused("interfaceCode %s is not served" % code)
        sent = json.loads(base64.b64decode((envelope.get("data") or {}).get("content") or ""))
        with lock:
            content = json.dumps(CALLS[code](sent, info)).encode("utf-8")
    except Refused as e:
        state = ("99", str(e))
    except Exception as e:
        state = ("99", "the request could not be read: %r" % e)
    if content is not None and zipped:
        content = gzip.compress(content)
    return {"data": {"content": base64.b64encode(content).decode("ascii") if content is not None else "",
                     "signature": "",
                     "dataDescription": {"codeType": "0", "encryptCode": "0", "zipCode": "1" if zipped else "0"}},
            "globalInfo": info,
            "returnStateInfo": {"returnCode": state[0], "returnMessage": state[1]}}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            envelope = json.loads(body)
        except ValueError:
            envelope = {}
        reply = json.dumps(answer(envelope if isinstance(envelope, dict) else {})).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 9880), Handler)
    print("URA stand-in listening on http://127.0.0.1:%d/" % server.server_port, flush=True)
    server.serve_forever()
