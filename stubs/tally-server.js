#!/usr/bin/env node
// Stand-in for the tally server that the app talks to: a small working replacement of its REST API
// under /api/2, with the users, machines and signing secret of tally-data.json and coffees in memory.
//   node stubs/tally-server.js serve PORT            serves on 127.0.0.1:PORT
//   node stubs/tally-server.js token USER SCOPE...   prints a signed token (JWT, HS256) for USER
const crypto = require('crypto');
const http = require('http');
const data = JSON.parse(require('fs').readFileSync(require('path').join(__dirname, 'tally-data.json'), 'utf8'));

const base64url = (buffer) => Buffer.from(buffer).toString('base64url');
const signature = (text) => crypto.createHmac('sha256', data.secret).update(text).digest('base64url');
const findUser = (name) => data.users.find((user) => user.username === name);

function mintToken(username, scopes) {
  if (!findUser(username)) throw new Error(`unknown user ${username}`);
  const header = base64url(JSON.stringify({alg: 'HS256', typ: 'JWT'}));
  const claims = {sub: username, scopes, tokenId: crypto.randomInt(1, 2 ** 31 - 1), iat: Math.floor(Date.now() / 1000)};
  const unsigned = `${header}.${base64url(JSON.stringify(claims))}`;
  return `${unsigned}.${signature(unsigned)}`;
}

// The claims of a token this server signed for a known user, else null.
function verifyToken(token) {
  const parts = String(token || '').split('.');
  if (parts.length !== 3) return null;
  const expected = Buffer.from(signature(`${parts[0]}.${parts[1]}`));
  const given = Buffer.from(parts[2]);
  if (expected.length !== given.length || !crypto.timingSafeEqual(expected, given)) return null;
  try {
    const claims = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8'));
    return findUser(claims.sub) && Array.isArray(claims.scopes) ? claims : null;
  } catch (e) {
    return null;
  }
}

const coffees = [];

function handle(request, body) {
  const url = new URL(request.url, 'http://localhost');
  const path = url.pathname.replace(/^\/api\/2/, '').replace(/\/$/, '');
  const claims = verifyToken(request.headers['token']);
  if (!claims) return [401, {error: 'invalid token'}];
  const user = findUser(claims.sub);

  if (request.method === 'GET' && path === '/users/current') {
    return [200, {username: user.username, mail: user.mail}];
  }
  if (request.method === 'GET' && path === '/machines') {
    return [200, {machines: data.machines.map((machine) => ({uuid: machine.uuid, name: machine.name}))}];
  }
  if (path === '/coffees' && request.method === 'POST') {
    if (!claims.scopes.includes('coffeeCreate')) return [403, {error: 'scope coffeeCreate needed'}];
    let coffee;
    try {
      coffee = JSON.parse(body);
    } catch (e) {
      return [400, {error: 'body is no JSON'}];
    }
    const uuid = coffee && (coffee.uuid || coffee.coffeeUUID);
    if (typeof uuid !== 'string') return [400, {error: 'coffee uuid missing'}];
    const machine = data.machines.find((candidate) => candidate.uuid === uuid.toLowerCase());
    const seconds = Number(coffee.timestamp ?? coffee.timeStamp ?? Date.now() / 1000);
    coffees.push({
      id: coffees.length + 1,
      coffeeMachine_id: machine ? machine.id : 0,
      token_id: claims.tokenId,
      timestamp: new Date(seconds * 1000).toISOString(),
      version: Number(coffee.version ?? coffee.coffeeVersion ?? 1),
      state: machine ? 1 : 0,
      machineName: machine ? machine.name : '',
      username: user.username,
    });
    return [201, {id: coffees.length}];
  }
  if (path === '/coffees' && request.method === 'GET') {
    if (!claims.scopes.includes('coffees')) return [403, {error: 'scope coffees needed'}];
    const limit = url.searchParams.get('limit') ?? '10';
    if (!/^\d+$/.test(limit)) return [400, {error: 'limit must be a whole number'}];
    const own = coffees.filter((coffee) => coffee.username === user.username).reverse().slice(0, Number(limit));
    return [200, {coffees: own.map(({username, ...coffee}) => coffee)}];
  }
  return [404, {error: 'not found'}];
}

function serve(port) {
  http.createServer((request, response) => {
    const chunks = [];
    request.on('data', (chunk) => chunks.push(chunk));
    request.on('end', () => {
      const [status, answer] = handle(request, Buffer.concat(chunks).toString('utf8'));
      console.log(`${request.method} ${request.url} -> ${status}`);
      response.writeHead(status, {'Content-Type': 'application/json'});
      response.end(JSON.stringify(answer));
    });
  }).listen(port, '127.0.0.1', () => console.log(`tally server stand-in on http://127.0.0.1:${port}/api/2`));
}

const [command, ...args] = process.argv.slice(2);
if (command === 'serve') {
  serve(Number(args[0] || 8787));
} else if (command === 'token' && args.length > 0) {
  console.log(mintToken(args[0], args.slice(1)));
} else {
  console.error('usage: tally-server.js serve PORT | token USER SCOPE...');
  process.exit(2);
}
