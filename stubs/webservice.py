#!/usr/bin/env python3
"""Stand-in for the school's web service, which can't be had here: serves the app's 11 scripts from a data file.

Usage: python3 stubs/webservice.py [PORT] [DATA]   (PORT 8070, DATA school.json beside this file, by default)
It listens on 127.0.0.1 under /<path of the data file>/WebService/<script>, answers as the app's parsers read
(RespCode first; lists as objects keyed "0", "1", ...), keeps sessions and password changes while it runs, and
does not check sysusername and syspassword.
"""
import html
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit


def listing(values):
    return {str(i): value for i, value in enumerate(values)}


def table(headings, rows, total=None):
    cells = lambda tag, values: '<tr>' + ''.join('<%s>%s</%s>' % (tag, html.escape(str(v)), tag) for v in values) + '</tr>'
    body = ''.join(cells('td', row) for row in rows) or '<tr><td colspan="%d">No records</td></tr>' % len(headings)
    if total is not None:
        body += cells('th', ['Total'] + [''] * (len(headings) - 2) + [total])
    return '<table border="1">%s%s</table>' % (cells('th', headings), body)


class School:
    def __init__(self, data):
        self.data = data
        self.sessions = {}
        self.last_session = 0
        self.lock = threading.Lock()

    def answer(self, script, query):
        with self.lock:
            if script == 'UserLogin.php':
                return self.login(query.get('loginid', ''), query.get('Password', ''))
            user = self.sessions.get(query.get('login_session_id', ''))
            if user is None or user != query.get('loginid'):
                return fail('Your session has ended, please log in again.')
            if script == 'UserLogOut.php':
                del self.sessions[query['login_session_id']]
                return {'RespCode': 'S', 'RespMsg': 'Logged out.'}
            if script == 'UserChangePWD.php':
                if not query.get('password'):
                    return fail('Please give the new password.')
                self.data['users'][user]['password'] = query['password']
                return {'RespCode': 'S', 'RespMsg': 'Password changed successfully.'}
            student_id = query.get('studentid', '')
            if student_id not in self.data['users'][user]['students']:
                return fail('No such student for this login.')
            handler = SCRIPTS.get(script)
            return handler(self, self.data['students'][student_id], query) if handler else None

    def login(self, login_id, password):
        user = self.data['users'].get(login_id)
        if user is None or user['password'] != password:
            return fail('Invalid login id or password.')
        self.last_session += 1
        self.sessions[str(self.last_session)] = login_id
        students = [(sid, self.data['students'][sid]) for sid in user['students']]
        return {'RespCode': 'S', 'AcademicYear': self.data['academic_year'],
                'Array_StudentID': listing(sid for sid, _ in students),
                'Array_StudentName': listing(s['name'] for _, s in students),
                'Array_ClassName': listing(s['class'] for _, s in students),
                'Menu_List': self.data['menu'], 'login_session_id': self.last_session}


def fail(message):
    return {'RespCode': 'F', 'RespMsg': message}


def media(items):
    return {'RespCode': 'S', 'media_type': listing(m['type'] for m in items),
            'media_caption': listing(m['caption'] for m in items), 'media_URL': listing(m['url'] for m in items)}


def messages(school, student, query):
    wanted = [m for m in student['messages'] if (m['type'] == 'HomeWork') == (query.get('msg_type') == 'H')]
    return {'RespCode': 'S', 'msg_type': listing(m['type'] for m in wanted),
            'msg_txt': listing(m['text'] for m in wanted), 'msg_date': listing(m['date'] for m in wanted)}


def absences(school, student, query):
    rows = [(a['date'], a['reason']) for a in student['absences']]
    return {'RespCode': 'S', 'AbsentInfo_HTML': table(['Date', 'Reason'], rows, '%d days' % len(rows))}


def fees(school, student, query):
    rows = [(f['item'], f['amount']) for f in student['fees']]
    return {'RespCode': 'S', 'FeesInfo_HTML': table(['Fee', 'Amount'], rows, sum(a for _, a in rows))}


def payments(school, student, query):
    rows = [(p['date'], p['receipt'], p['amount']) for p in student['payments']]
    return {'RespCode': 'S', 'PaymentInfo_HTML': table(['Date', 'Receipt', 'Amount'], rows, sum(r[2] for r in rows))}


def marks(school, student, query):
    rows = [(m['exam'], m['subject'], m['max'], m['marks']) for m in student['marks']]
    total = '%d of %d' % (sum(r[3] for r in rows), sum(r[2] for r in rows))
    return {'RespCode': 'S', 'MarksCard_HTML': table(['Exam', 'Subject', 'Out of', 'Marks'], rows, total)}


def gallery(school, student, query):
    return media(student['gallery'])


def subjects(school, student, query):
    return {'RespCode': 'S', 'SubjectName': listing(school.data['tutorials'].get(student['class'], {}))}


def subject_media(school, student, query):
    return media(school.data['tutorials'].get(student['class'], {}).get(query.get('SubjectName'), []))


SCRIPTS = {'GetMessages.php': messages, 'AbsentInfo.php': absences, 'FeesInfo.php': fees,
           'PaymentInfo.php': payments, 'Get_MarksCards.php': marks, 'Get_MultiMedia_Objects.php': gallery,
           'Get_Tuturials_SubName.php': subjects, 'Get_MultiMedia_Objects_for_Subjects.php': subject_media}


def serve(port, school):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlsplit(self.path)
            parts = url.path.strip('/').split('/')
            query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            answer = None
            if len(parts) == 3 and parts[0] == school.data['path'] and parts[1] == 'WebService':
                answer = school.answer(parts[2], query)
            body = json.dumps(answer).encode() if answer is not None else b'Not found'
            self.send_response(200 if answer is not None else 404)
            self.send_header('Content-Type', 'application/json' if answer is not None else 'text/plain')
            self.send_header('Content-Length', str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print('School web service stand-in on http://127.0.0.1:%d/%s/WebService/' % (port, school.data['path']))
    server.serve_forever()


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8070
    path = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'school.json')
    with open(path) as data:
        serve(port, School(json.load(data)))
