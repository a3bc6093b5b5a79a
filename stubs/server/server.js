// Stand-in for the e_caller server, which can't be had: a Mercure-style hub, the REST endpoints
// that EcallerApi calls (they print what arrives) and the phones' websocket.
// Usage: node server.js <port> [versionCode]
//   GET  /.well-known/mercure?topic=a&topic=b   server-sent events of those topics
//   POST /.well-known/mercure (form: topic, data) publishes data to the topic's subscribers
//   POST /phone/<anything>?apiKey=…             a report from the phone (pong, call-log)
//   POST /phone (JSON body)                     sends the body to every connected phone
//   ws   /phone?apiKey=…                        answers channel.subscribe
// With a versionCode, https://app-updates.example (127.0.0.1:443, with the build's test
// certificate target/test.p12) answers the update check with that versionCode.
const fs = require('fs');
const http = require('http');
const https = require('https');
const path = require('path');
const { WebSocketServer } = require('ws');

const port = Number(process.argv[2] || 8080);
const subscribers = new Map(); // topic -> Set of open event streams
let lastEventId = 0;

function readBody(req) {
    return new Promise(resolve => {
        let body = '';
        req.on('data', chunk => body += chunk);
        req.on('end', () => resolve(body));
    });
}

const server = http.createServer(async (req, res) => {
    const url = new URL(req.url, 'http://127.0.0.1');
    if (req.method === 'GET' && url.pathname === '/.well-known/mercure') {
        const topics = url.searchParams.getAll('topic');
        res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' });
        res.write(':\n\n');
        topics.forEach(topic => {
            if (!subscribers.has(topic)) subscribers.set(topic, new Set());
            subscribers.get(topic).add(res);
        });
        console.log(`hub: subscribed to ${topics.join(', ')}`);
        req.on('close', () => topics.forEach(topic => subscribers.get(topic).delete(res)));
        return;
    }
    const body = await readBody(req);
    if (req.method === 'POST' && url.pathname === '/.well-known/mercure') {
        const form = new URLSearchParams(body);
        const id = `urn:uuid:${++lastEventId}`;
        const streams = new Set(form.getAll('topic').flatMap(topic => [...(subscribers.get(topic) || [])]));
        const data = (form.get('data') || '').split('\n').map(line => `data: ${line}\n`).join('');
        streams.forEach(stream => stream.write(`id: ${id}\n${data}\n`));
        console.log(`hub: published to ${streams.size} subscriber(s): ${form.get('data')}`);
        res.end(id);
    } else if (req.method === 'POST' && url.pathname === '/phone') {
        phones.clients.forEach(phone => phone.send(body));
        console.log(`websocket: sent to ${phones.clients.size} phone(s): ${body}`);
        res.end();
    } else if (req.method === 'POST' && url.pathname.startsWith('/phone/')) {
        console.log(`api: ${url.pathname} (apiKey ${url.searchParams.get('apiKey')}): ${body}`);
        res.setHeader('Content-Type', 'application/json');
        res.end('{}');
    } else {
        res.writeHead(404);
        res.end();
    }
});

const phones = new WebSocketServer({ server, path: '/phone' });
phones.on('connection', (phone, req) => {
    console.log(`websocket: phone connected (${req.url})`);
    phone.on('message', message => {
        console.log(`websocket: from phone: ${message}`);
        try {
            if (JSON.parse(message).event === 'channel.subscribe') {
                phone.send(JSON.stringify({ event: 'channel.subscribe.response' }));
            }
        } catch (e) {
            // Not JSON: printed above, nothing to answer.
        }
    });
});

server.listen(port, '127.0.0.1', () => console.log(`e_caller server stand-in on http://127.0.0.1:${port}`));

if (process.argv[3]) {
    const pfx = fs.readFileSync(path.join(__dirname, '../../target/test.p12'));
    https.createServer({ pfx, passphrase: 'changeit' }, (req, res) => {
        console.log(`updates: ${req.url}`);
        res.setHeader('Content-Type', 'application/json');
        res.end(JSON.stringify({ versionCode: Number(process.argv[3]), apkUrl: `http://127.0.0.1:${port}/e_caller.apk` }));
    }).listen(443, '127.0.0.1', () => console.log('update server on https://app-updates.example (127.0.0.1:443)'));
}
