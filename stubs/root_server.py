#!/usr/bin/env python3
# Stands in for root_server, the outside binary that core/TRootServerStartup copies from the
# app's assets (src/main/assets/root_server is this file) and starts as root through su:
#
#   root_server -f <lock file> -u <socket file>
#
# It holds a lock on the lock file while it runs (the app sees a held lock as a running server),
# listens on a Unix domain socket at the socket file, and does the work that core/RootClient
# asks of it, as root: one request per connection, one line of JSON each way (see RootClient for
# the request codes). Request 8 stops it; so does the lock file going away.
import errno
import fcntl
import json
import os
import shutil
import socketserver
import stat
import sys
import threading
import time


def answer_ok(content=None):
    return {"result": 0, "content": content}


def answer_error(e):
    code = e.errno if isinstance(e, OSError) and e.errno else errno.EIO
    return {"result": code, "message": str(e)}


def stat_of(path):
    try:
        st = os.stat(path)
    except FileNotFoundError:
        st = os.lstat(path)  # a dangling link describes itself
    return {"mode": st.st_mode, "uid": st.st_uid, "gid": st.st_gid,
            "size": st.st_size, "mtime": int(st.st_mtime * 1000)}


def list_dir(path):
    entries = []
    for name in sorted(os.listdir(path)):
        try:
            entry = stat_of(os.path.join(path, name))
        except OSError:
            continue  # gone meanwhile
        entry["name"] = name
        entries.append(entry)
    return entries


def copy_into(src, dst):
    # Writing into dst keeps dst's owner and mode when it exists.
    with open(src, "rb") as fin, open(dst, "wb") as fout:
        shutil.copyfileobj(fin, fout, 1 << 16)


def delete(path):
    if os.path.isdir(path) and not os.path.islink(path):
        os.rmdir(path)
    else:
        os.unlink(path)


def change_mode(args):
    path = args["path"]
    uid, gid, mode = int(args["uid"]), int(args["gid"]), int(args["mode"])
    if uid != -1 or gid != -1:
        os.chown(path, uid, gid)
    if mode != -1:
        os.chmod(path, mode & 0o7777)


def handle(code, content):
    if code == 1:
        return answer_ok(list_dir(content))
    if code == 2:
        return answer_ok(stat_of(content))
    if code in (3, 4):
        args = json.loads(content)
        copy_into(args["src"], args["dst"])
        return answer_ok()
    if code == 5:
        delete(content)
        return answer_ok()
    if code == 6:
        change_mode(json.loads(content))
        return answer_ok()
    if code == 7:
        os.makedirs(content)
        return answer_ok()
    if code == 9:
        args = json.loads(content)
        os.rename(args["src"], args["dst"])
        return answer_ok()
    return {"result": errno.EINVAL, "message": "unknown request %r" % code}


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline()
        if not line:
            return
        try:
            request = json.loads(line.decode("utf-8"))
            code = int(request.get("code", 0))
            content = request.get("content", "")
        except (ValueError, AttributeError) as e:
            self.reply({"result": errno.EINVAL, "message": "bad request: %s" % e})
            return
        if code == 8:
            self.reply(answer_ok())
            threading.Thread(target=self.server.shutdown).start()
            return
        try:
            result = handle(code, content)
        except (OSError, ValueError, KeyError, TypeError) as e:
            result = answer_error(e)
        self.reply(result)

    def reply(self, obj):
        self.wfile.write((json.dumps(obj) + "\n").encode("utf-8"))
        self.wfile.flush()


class Server(socketserver.ThreadingUnixStreamServer):
    daemon_threads = True


def watch_lock_file(server, path, inode):
    # The app's files are gone (the app was removed or its data cleared): stop.
    while True:
        time.sleep(1)
        try:
            if os.stat(path).st_ino != inode:
                break
        except OSError:
            break
    server.shutdown()


def main(argv):
    lock_path = sock_path = None
    i = 1
    while i < len(argv) - 1:
        if argv[i] == "-f":
            lock_path = argv[i + 1]
        elif argv[i] == "-u":
            sock_path = argv[i + 1]
        i += 2
    if not lock_path or not sock_path:
        sys.stderr.write("usage: root_server -f <lock file> -u <socket file>\n")
        return 2

    lock_fd = os.open(lock_path, os.O_RDWR | os.O_CREAT, 0o600)
    try:
        fcntl.lockf(lock_fd, fcntl.LOCK_EX | fcntl.LOCK_NB)
    except OSError:
        sys.stderr.write("another root_server holds %s\n" % lock_path)
        return 1

    # A socket address holds about 100 bytes, so the socket is bound by its name inside its
    # folder. It is bound under another name and moved into place once listening, so that a
    # client that sees the socket file can connect at once.
    sock_dir, sock_name = os.path.split(os.path.abspath(sock_path))
    os.chdir(sock_dir)
    tmp_name = sock_name + ".tmp"
    for p in (tmp_name, sock_name):
        if os.path.lexists(p):
            os.unlink(p)
    server = Server(tmp_name, Handler)
    os.chmod(tmp_name, 0o666)
    os.rename(tmp_name, sock_name)

    watcher = threading.Thread(target=watch_lock_file,
                               args=(server, lock_path, os.fstat(lock_fd).st_ino), daemon=True)
    watcher.start()
    try:
        server.serve_forever(poll_interval=0.2)
    finally:
        server.server_close()
        try:
            if stat.S_ISSOCK(os.lstat(sock_name).st_mode):
                os.unlink(sock_name)
        except OSError:
            pass
        os.close(lock_fd)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
