# Sostituto del portale Welvitor Plex (stand-in, solo per prove): le API che l'app chiama, su 127.0.0.1:8086.
"""Avvio: python3 stubs/portale.py [--porta 8086] [--admin-password PASSWORD]

Dati: catalogo.json e app/versione.json accanto a questo file. Account, sessioni, visioni
e notifiche restano in memoria. Immagini: PNG generati; audio e flussi: un breve WAV generato.
"""
import argparse, hashlib, json, math, os, re, secrets, struct, time, zlib
from datetime import date
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, urlparse

QUI = os.path.dirname(os.path.abspath(__file__))
CAT = json.load(open(os.path.join(QUI, "catalogo.json"), encoding="utf-8"))
SRV = CAT["srv"]
LOCK = Lock()
UTENTI = {}      # nome -> {password, email, role}
SESSIONI = {}    # token -> nome
VISIONI = {}     # nome -> {id, start, t0}: la visione in corso di ogni utente
POSIZIONI = {}   # (nome, id) -> secondi visti al cambio di titolo, per "continua a guardare"
AVVII = []       # (giorno, titolo) di ogni avvio
EVENTI = []      # (giorno, evento) per gli amministratori: le nuove registrazioni


def thumb(i):
    return "/library/metadata/%s/thumb" % i


def png(seme, lato=64):
    """PNG a tinta unita, col colore ricavato dal seme."""
    r, g, b = hashlib.md5(seme.encode()).digest()[:3]
    riga = b"\0" + bytes((r, g, b)) * lato
    def pezzo(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + pezzo(b"IHDR", struct.pack(">IIBBBBB", lato, lato, 8, 2, 0, 0, 0))
            + pezzo(b"IDAT", zlib.compress(riga * lato)) + pezzo(b"IEND", b""))


def wav(seme, secondi=2, hz=8000):
    """Tono di prova (WAV mono 8 bit); la nota dipende dal seme."""
    nota = 220 + int(hashlib.md5(seme.encode()).hexdigest()[:2], 16)
    dati = bytes(int(128 + 60 * math.sin(2 * math.pi * nota * k / hz)) for k in range(secondi * hz))
    return (b"RIFF" + struct.pack("<I", 36 + len(dati)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, hz, hz, 1, 8)
            + b"data" + struct.pack("<I", len(dati)) + dati)


# ---- catalogo in forma di risposta
def film_j(f):
    return {"tipo": "movie", "srv": SRV, "id": f["id"], "titolo": f["titolo"], "anno": str(f["anno"]), "thumb": thumb(f["id"])}


def serie_j(s):
    return {"tipo": "show", "srv": SRV, "id": s["id"], "titolo": s["titolo"], "anno": str(s["anno"]), "thumb": thumb(s["id"])}


def episodi():
    for s in CAT["serie"]:
        for n, st in enumerate(s["stagioni"], 1):
            for k, e in enumerate(st["episodi"], 1):
                yield {"tipo": "episode", "srv": SRV, "id": e["id"], "titolo": e["titolo"], "serie": s["titolo"],
                       "stagione": str(n), "ep": str(k), "thumb": thumb(e["id"]), "durata": e["durata"]}


def video(i):
    """Film o episodio per id, con la durata."""
    for f in CAT["film"]:
        if f["id"] == i:
            return dict(film_j(f), durata=f["durata"])
    return next((e for e in episodi() if e["id"] == i), None)


def album_j(a):
    return {"srv": SRV, "id": a["id"], "titolo": a["titolo"], "artista": a["artista"], "anno": a["anno"], "thumb": thumb(a["id"])}


def brani():
    for a in CAT["musica"]["album"]:
        for t in a["brani"]:
            yield {"srv": SRV, "id": t["id"], "titolo": t["titolo"], "artista": a["artista"], "album": a["titolo"],
                   "thumb": thumb(a["id"]), "genere": a["genere"]}


def brani_per_id(ids):
    tutti = {t["id"]: t for t in brani()}
    return [tutti[i] for i in ids if i in tutti]


def genere_j(nome, n):
    icona, colore = CAT["generi"].get(nome, ["🎞", "#475569"])
    return {"id": "g:" + nome, "titolo": nome, "n": n, "icona": icona, "colore": colore}


def conta(valori):
    c = {}
    for v in valori:
        c[v] = c.get(v, 0) + 1
    return sorted(c.items())


def canali(ora):
    """Palinsesto di ciascun canale: i programmi si ripetono in ciclo da mezzanotte (UTC)."""
    out = []
    for c in CAT["canali"]:
        ciclo = sum(m for m, _ in c["programmi"]) * 60
        t = ora - ora % 86400
        t += (ora - t) // ciclo * ciclo
        p = []
        while t <= ora + 3 * 3600:
            for m, tit in c["programmi"]:
                if t + m * 60 > ora - 3600:
                    p.append([t, t + m * 60, tit])
                t += m * 60
        out.append({"id": c["id"], "nome": c["nome"], "gruppo": c["gruppo"], "lid": c["lid"], "play": c["play"], "p": p})
    return {"ora": ora, "canali": out}


def notifiche(nome):
    ev = []
    for f in CAT["film"]:
        ev.append((f["aggiunto"], {"id": "film-" + f["id"], "tipo": "film", "titolo": "🎬 Nuovo film", "testo": f["titolo"], "vai": "player"}))
    for s in CAT["serie"]:
        ev.append((s["aggiunto"], {"id": "serie-" + s["id"], "tipo": "serie", "titolo": "📺 Nuova serie", "testo": s["titolo"], "vai": "player"}))
    for a in CAT["musica"]["album"]:
        ev.append((a["aggiunto"], {"id": "album-" + a["id"], "tipo": "musica", "titolo": "🎵 Nuovo album",
                                   "testo": a["titolo"] + " · " + a["artista"], "vai": "musica"}))
    if UTENTI[nome]["role"] == "admin":
        ev += EVENTI
    return {"eventi": [e for _, e in sorted(ev, key=lambda x: x[0], reverse=True)]}


def posizione(nome, i):
    """Secondi visti: la visione in corso avanza con l'orologio."""
    v = VISIONI.get(nome)
    if v and v["id"] == i:
        return v["start"] + time.time() - v["t0"]
    return POSIZIONI.get((nome, i), 0)


def live():
    ora = time.time()
    sess = []
    for nome, v in list(VISIONI.items()):
        it = video(v["id"])
        visto = v["start"] + ora - v["t0"]
        if visto >= it["durata"]:
            del VISIONI[nome]
            continue
        sess.append({"title": it["titolo"] if it["tipo"] == "movie" else it["serie"] + " · " + it["titolo"],
                     "kind": "Film" if it["tipo"] == "movie" else "Episodio", "state": "In riproduzione",
                     "progress": int(100 * visto / it["durata"]),
                     "poster": "/api/plexweb/img?srv=%s&p=%s&w=200" % (SRV, thumb(it["id"]))})
    oggi = date.today().isoformat()
    top = sorted(conta(t for g, t in AVVII if g == oggi), key=lambda x: -x[1])
    return {"total_active": len(sess), "servers": [{"name": CAT["server"], "online": True, "sessions": sess,
                                                     "today_top": [{"title": t} for t, _ in top[:5]]}]}


class Errore(Exception):
    def __init__(self, codice, testo):
        super().__init__(testo)
        self.codice = codice


class Portale(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def log_message(self, *a):
        pass

    def manda(self, codice, corpo, tipo="application/json; charset=utf-8", cookie=None):
        if isinstance(corpo, dict):
            corpo = json.dumps(corpo, ensure_ascii=False).encode()
        self.send_response(codice)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(corpo)))
        if cookie:
            self.send_header("Set-Cookie", cookie)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(corpo)

    def token(self):
        m = re.search(r"welvitor_session=([^;\s]+)", self.headers.get("Cookie", ""))
        return m.group(1) if m else None

    def utente(self):
        return SESSIONI.get(self.token())

    def accesso(self):
        nome = self.utente()
        if nome is None:
            raise Errore(401, "Accedi per continuare")
        return nome

    def entra(self, nome):
        token = secrets.token_hex(16)
        SESSIONI[token] = nome
        return "welvitor_session=%s; Path=/; HttpOnly" % token

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        self.gestisci(None)

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            corpo = json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            corpo = {}
        self.gestisci(corpo)

    def gestisci(self, corpo):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        try:
            with LOCK:
                r = self.risposta(u.path, q, corpo)
            if isinstance(r, tuple):
                self.manda(200, r[0], r[1], r[2] if len(r) > 2 else None)
            else:
                self.manda(200, r)
        except Errore as e:
            self.manda(e.codice, {"error": str(e)})

    def risposta(self, p, q, corpo):
        if corpo is not None:
            return self.post(p, corpo)
        if p in ("/", "/index.html") or p.endswith(".html"):
            return (b"<!doctype html><title>Welvitor Plex</title><h1>Welvitor Plex</h1>", "text/html; charset=utf-8")
        if p == "/app/versione.json":
            return (open(os.path.join(QUI, "app", "versione.json"), "rb").read(), "application/json")
        if p == "/api/session":
            nome = self.utente()
            return {"role": UTENTI[nome]["role"] if nome else None, "username": nome, "guest": nome is None,
                    "registration_enabled": True}
        if p == "/api/public/plex-live":
            return live()
        if p == "/api/public/canali":
            return canali(int(time.time()))
        if p == "/api/plexweb/img" or p == "/api/public/canale-logo":
            return (png(q.get("p") or q.get("id", "")), "image/png")
        if p == "/api/public/canale-stream":
            return (wav("canale" + q.get("id", "")), "audio/wav")
        nome = self.accesso()
        if p == "/api/notifiche":
            return notifiche(nome)
        if p in ("/api/plexweb/musica/brano", "/api/audiolibri/stream", "/api/plexweb/flusso"):
            return (wav(p + q.get("id", "")), "audio/wav")
        if p == "/api/audiolibri":
            return {"books": [dict(b, cover="/api/plexweb/img?srv=%s&p=%s&w=400" % (SRV, thumb(b["id"])))
                              for b in CAT["audiolibri"]]}
        return self.plexweb(p[len("/api/plexweb/"):] if p.startswith("/api/plexweb/") else p, q, nome)

    def plexweb(self, p, q, nome):
        album = CAT["musica"]["album"]
        if p == "home":
            cont = []
            for i in [v["id"] for n, v in VISIONI.items() if n == nome] + [i for n, i in POSIZIONI if n == nome]:
                it, pos = video(i), posizione(nome, i)
                if pos < it["durata"] - 60 and i not in [c["id"] for c in cont]:
                    cont.append(dict(it, pos=int(pos)))
            return {"continua": cont}
        if p == "cerca":
            t = q.get("q", "").lower()
            tutto = [film_j(f) for f in CAT["film"]] + [serie_j(s) for s in CAT["serie"]] + list(episodi())
            return {"items": [i for i in tutto if t and t in i["titolo"].lower()]}
        if p == "musica/cerca":
            t = q.get("q", "").lower()
            return {"brani": [b for b in brani() if t and (t in b["titolo"].lower() or t in b["artista"].lower())]}
        if p == "musica/mixes":
            return {"mix": [{"id": g, "titolo": "Mix " + g, "desc": "%d brani" % n, "icona": CAT["generi"][g][0],
                             "srv": SRV, "thumb": thumb("mix-" + g)} for g, n in conta(b["genere"] for b in brani())]}
        if p == "musica/mix":
            return {"items": [b for b in brani() if b["genere"] == q.get("id")]}
        if p == "musica/home":
            return {"librerie": [{"srv": SRV, "sec": CAT["musica"]["sec"], "titolo": CAT["musica"]["titolo"]}],
                    "recenti": [album_j(a) for a in sorted(album, key=lambda a: a["aggiunto"], reverse=True)]}
        if p == "musica/generi":
            return {"categorie": [genere_j(g, n) for g, n in conta(a["genere"] for a in album)],
                    "decenni": [{"id": "d:%d" % d, "titolo": "Anni %d" % d, "n": n}
                                for d, n in conta(a["anno"] // 10 * 10 for a in album)]}
        if p == "musica/categoria":
            i = q.get("id", "")
            return {"items": [album_j(a) for a in album if i == "g:" + a["genere"] or i == "d:%d" % (a["anno"] // 10 * 10)]}
        if p == "musica/album":
            return {"items": [b for b in brani() if b["album"] == next((a["titolo"] for a in album if a["id"] == q.get("id")), None)]}
        if p == "musica/mie":
            return {"playlist": [{"id": l["id"], "titolo": l["titolo"], "figli": len(l["brani"]), "srv_t": SRV,
                                  "thumb": thumb("pl-" + l["id"])} for l in CAT["playlist"]]}
        if p == "musica/mia":
            return {"items": brani_per_id(next((l["brani"] for l in CAT["playlist"] if l["id"] == q.get("id")), []))}
        if p == "generi":
            elenco = CAT["serie"] if q.get("tipo") == "show" else CAT["film"]
            return {"categorie": [genere_j(g, n) for g, n in conta(x["genere"] for x in elenco)]}
        if p == "categoria":
            show = q.get("tipo") == "show"
            elenco = [x for x in (CAT["serie"] if show else CAT["film"]) if "g:" + x["genere"] == q.get("id")]
            elenco.sort(key=(lambda x: x["aggiunto"]) if q.get("sort") == "recenti" else (lambda x: x["titolo"]),
                        reverse=q.get("sort") == "recenti")
            a = int(q.get("start", 0))
            return {"items": [(serie_j if show else film_j)(x) for x in elenco[a:a + int(q.get("size", 50))]]}
        if p == "figli":
            i = q.get("id")
            for s in CAT["serie"]:
                if s["id"] == i:
                    return {"items": [{"srv": SRV, "id": st["id"], "titolo": st["titolo"], "figli": len(st["episodi"]),
                                       "thumb": thumb(st["id"])} for st in s["stagioni"]]}
            ids = [e["id"] for s in CAT["serie"] for st in s["stagioni"] if st["id"] == i for e in st["episodi"]]
            return {"items": [e for e in episodi() if e["id"] in ids]}
        raise Errore(404, "Non trovato")

    def post(self, p, corpo):
        if p == "/api/login":
            nome, u = corpo.get("username", ""), UTENTI.get(corpo.get("username", ""))
            if not u or u["password"] != corpo.get("password"):
                raise Errore(401, "Nome utente o password errati")
            return ({"ok": True, "username": nome, "role": u["role"]}, "application/json", self.entra(nome))
        if p == "/api/register":
            nome, pw, mail = corpo.get("username", "").strip(), corpo.get("password", ""), corpo.get("email", "").strip()
            if corpo.get("website"):
                raise Errore(400, "Richiesta non valida")
            if not 3 <= len(nome) <= 32:
                raise Errore(400, "Il nome utente deve avere da 3 a 32 caratteri")
            if len(pw) < 10:
                raise Errore(400, "La password deve avere almeno 10 caratteri")
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", mail):
                raise Errore(400, "Email non valida")
            if nome.lower() in (n.lower() for n in UTENTI):
                raise Errore(409, "Nome utente già in uso")
            UTENTI[nome] = {"password": pw, "email": mail, "role": "user"}
            EVENTI.append((date.today().isoformat(), {"id": "reg-%d" % len(EVENTI), "tipo": "admin", "vai": "admin",
                                                      "titolo": "👤 Nuova registrazione", "testo": nome + " si è registrato"}))
            return ({"ok": True, "username": nome, "role": "user"}, "application/json", self.entra(nome))
        if p == "/api/logout":
            SESSIONI.pop(self.token(), None)
            return ({"ok": True}, "application/json", "welvitor_session=; Path=/; Max-Age=0")
        if p == "/api/plexweb/avvia":
            nome = self.accesso()
            it = video(str(corpo.get("id")))
            if it is None:
                raise Errore(404, "Titolo non trovato")
            if nome in VISIONI:
                POSIZIONI[(nome, VISIONI[nome]["id"])] = posizione(nome, VISIONI[nome]["id"])
            VISIONI[nome] = {"id": it["id"], "start": int(corpo.get("start") or 0), "t0": time.time()}
            AVVII.append((date.today().isoformat(), it["titolo"]))
            return {"url": "/api/plexweb/flusso?id=" + it["id"]}
        raise Errore(404, "Non trovato")


def main():
    a = argparse.ArgumentParser(description="Sostituto del portale Welvitor Plex")
    a.add_argument("--porta", type=int, default=8086)
    a.add_argument("--admin-password", help="password dell'account admin (senza: una a caso, stampata)")
    arg = a.parse_args()
    if not arg.admin_password:
        arg.admin_password = secrets.token_urlsafe(9)
        print("Password admin:", arg.admin_password, flush=True)
    UTENTI["admin"] = {"password": arg.admin_password, "email": "admin@localhost", "role": "admin"}
    print("Portale Welvitor Plex (sostituto) su http://127.0.0.1:%d/" % arg.porta, flush=True)
    ThreadingHTTPServer(("127.0.0.1", arg.porta), Portale).serve_forever()


if __name__ == "__main__":
    main()
